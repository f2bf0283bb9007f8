/*
 * Pairs RSA encryption and the SHA-256, SHA-384 and SHA-512 with RSA signature schemes with dotted
 * object identifier strings, which getValue returns unchanged.
 */
package sk.telvotec.core.data.interactors.params;

import org.jetbrains.annotations.NotNull;

public enum OIDScheme {
    RSA_ENCRYPTION("1.2.840.113549.1.1.1"),
    SHA_256_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.11"),
    SHA_384_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.12"),
    SHA_512_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.13");

    @NotNull
    private final String value;

    OIDScheme(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
