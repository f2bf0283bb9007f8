package sk.telvotec.pinmanagement.data.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Data source parameters needed for get pin state use case.
 *
 * @property cardService Interface to card service on NFC passport
 * @property passportService AccessControlProtocol to passport.
 * @property cardProfile Card profile data wrapper.
 */
data class GetPinStateParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile
)
