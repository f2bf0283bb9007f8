/*
 * Actions on the BOK, KEP, PUK and CAN codes, plus signing, with NONE for no action.
 */
package sk.telvotec.core.data.interactors.params;

public enum PINAction {
    BOK_VERIFY,
    BOK_UNSUSPEND,
    BOK_UNBLOCK,
    BOK_CHANGE,
    BOK_CHANGE_WITH_PUK,
    KEP_VERIFY,
    KEP_UNBLOCK,
    KEP_CHANGE,
    PUK_VERIFY,
    PUK_UNSUSPEND,
    PUK_CHANGE,
    CAN_VERIFY,
    SIGN,
    SIGN_UNSUSPEND,
    NONE
}
