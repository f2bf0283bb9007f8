/*
 * Groups a card connection, server and session details, a status and command strings into one
 * immutable argument value.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import sk.telvotec.core.data.network.base.Status

data class ExecuteAPDUsUseCaseParams (
    val cardService: CardService,
    val serverAddress: String,
    val sessionId: String,
    val module: String,
    val method: String,
    val step: String,
    val status: Status,
    val commands: List<String>,
)
