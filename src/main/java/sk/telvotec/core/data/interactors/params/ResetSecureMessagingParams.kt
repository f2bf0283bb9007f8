/*
 * Carries the card and passport services and the card profile for resetting secure messaging; none
 * has a default, so all three are required.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class ResetSecureMessagingParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile
)
