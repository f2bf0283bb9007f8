/*
 * Lists the supported card variants, and each is tied to the URL of an XML description document
 * that getInfoUrl returns. The two _OBSOLETE constants point at one host and the other six at
 * another. The EDOPP variants have their own documents, distinct from the matching eID ones.
 */
package sk.telvotec.core.data.interactors.result;

import org.jetbrains.annotations.NotNull;

public enum CardType {
    COSMO_9_2_2K_OBSOLETE("http://www.plaut.sk/cif/cif-sk-eid-v3-ias-v0.xml"),
    COSMO_9_2_3K_OBSOLETE("http://www.plaut.sk/cif/cif-sk-eid-v3-ias-rsa3k-v0.xml"),
    COSMO_9_2_2K("http://www.minv.sk/cif/cif-sk-eid-v4-cosmo-rsa2k.xml"),
    COSMO_9_2_3K("http://www.minv.sk/cif/cif-sk-eid-v4-cosmo.xml"),
    COSMO_9_2_2K_EDOPP("http://www.minv.sk/cif/cif-sk-edopp-v4-cosmo-rsa2k.xml"),
    COSMO_9_2_3K_EDOPP("http://www.minv.sk/cif/cif-sk-edopp-v4-cosmo.xml"),
    CARD_OS_6_0("http://www.minv.sk/cif/cif-sk-eid-v4-cardos.xml"),
    CARD_OS_6_0_EDOPP("http://www.minv.sk/cif/cif-sk-edopp-v4-cardos.xml");

    @NotNull
    private final String infoUrl;

    CardType(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    @NotNull
    public final String getInfoUrl() {
        return infoUrl;
    }
}
