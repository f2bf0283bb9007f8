/*
 * Carries card and passport services together with a card profile as one immutable argument value.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class GetBOKStatusParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
)
