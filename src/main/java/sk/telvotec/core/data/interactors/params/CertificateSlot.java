package sk.telvotec.core.data.interactors.params;

import org.jetbrains.annotations.NotNull;

/**
 * One per certificate on the card; unlike CertificateType, there is no ALL here.
 */
public enum CertificateSlot {
    QES("QES"),
    ES("ES"),
    ENC("ENC");

    @NotNull
    private final String value;

    CertificateSlot(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
