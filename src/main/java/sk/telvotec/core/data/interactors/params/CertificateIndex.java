/*
 * Numbers the three certificates 1, 2 and 3 in QES, ES, ENC order, and getValue returns that
 * number.
 */
package sk.telvotec.core.data.interactors.params;

public enum CertificateIndex {
    QES(1),
    ES(2),
    ENC(3);

    private final int value;

    CertificateIndex(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
