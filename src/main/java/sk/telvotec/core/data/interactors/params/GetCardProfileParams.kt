/*
 * Pairs a card service with a passport service as one immutable argument.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService

data class GetCardProfileParams(
    val cardService: CardService,
    val passportService: PassportService
)
