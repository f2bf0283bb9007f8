/*
 * Certificate kinds whose getValue string equals the constant name; ALL is the one constant with
 * no match in CertificateSlot.
 */
package sk.telvotec.core.data.interactors.params;

import org.jetbrains.annotations.NotNull;

public enum CertificateType {
    ALL("ALL"),
    QES("QES"),
    ES("ES"),
    ENC("ENC");

    @NotNull
    private final String value;

    CertificateType(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
