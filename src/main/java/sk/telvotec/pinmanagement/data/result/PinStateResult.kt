package sk.telvotec.pinmanagement.data.result

import sk.telvotec.core.utils.profiles.CardProfile

/**
 * PIN states read from the card by the get PIN state use case.
 *
 * @property cardProfile Card profile the states were read with.
 * @property bokState State of the BOK (authentication PIN).
 * @property kepState State of the KEP (signing PIN).
 * @property pukState State of the PUK.
 */
data class PinStateResult(
    val cardProfile: CardProfile,
    val bokState: PINState,
    val kepState: PINState,
    val pukState: PINState
)
