/*
 * Holds card service, passport service and card profile immutably, with data-class equality and
 * copy.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class GetCardTypeParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
)
