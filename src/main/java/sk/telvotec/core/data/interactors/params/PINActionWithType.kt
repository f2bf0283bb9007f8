/*
 * Pairs a PINAction with a PINType so both travel together.
 */
package sk.telvotec.core.data.interactors.params

data class PINActionWithType(
    val pinAction: PINAction,
    val pinType: PINType
)
