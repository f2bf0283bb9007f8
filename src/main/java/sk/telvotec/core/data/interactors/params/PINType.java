/*
 * Codes in current, new and confirm forms, plus CAN and NONE.
 */
package sk.telvotec.core.data.interactors.params;

public enum PINType {
    BOK,
    BOK_NEW,
    BOK_NEW_CONFIRM,
    KEP,
    KEP_NEW,
    KEP_NEW_CONFIRM,
    PUK,
    PUK_NEW,
    PUK_NEW_CONFIRM,
    CAN,
    NONE
}
