/*
 * Choices of access value for PACE: BOK, CAN, PUK or MRZ.
 */
package sk.telvotec.core.data.interactors.params;

public enum PACEType {
    BOK,
    CAN,
    PUK,
    MRZ
}
