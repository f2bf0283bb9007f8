/*
 * Lists the states a card secret can be in, and each constant carries one mutable counter.
 */
package sk.telvotec.core.data.interactors.params

/**
 * State of the BOK (or PUK) on the card. counter holds the tries left and is only set for INVALID;
 * as an enum property it is shared by every use of that constant.
 */
enum class BOKState {
    OK,
    INVALID,
    SUSPENDED,
    NOT_ACTIVATED,
    BLOCKED;

    var counter: Int = 0
}
