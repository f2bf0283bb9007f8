/*
 * Pairs two BOKState values; pukState can be reassigned, bokState cannot.
 */
package sk.telvotec.core.data.interactors.result

import sk.telvotec.core.data.interactors.params.BOKState

data class GetBOKStateResult(
    val bokState: BOKState,
    var pukState: BOKState,
)
