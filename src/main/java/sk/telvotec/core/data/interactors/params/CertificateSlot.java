package sk.telvotec.core.data.interactors.params;

import org.jetbrains.annotations.NotNull;

/**
 * Only QES and ES; unlike CertificateType, there is no ENC or ALL here.
 */
public enum CertificateSlot {
    QES("QES"),
    ES("ES");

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
