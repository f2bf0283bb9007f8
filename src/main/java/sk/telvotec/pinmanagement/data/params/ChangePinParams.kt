package sk.telvotec.pinmanagement.data.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Data source parameters needed for change pin use case.
 *
 * @property cardService Interface to card service on NFC passport
 * @property passportService AccessControlProtocol to passport.
 * @property cardProfile Card profile data wrapper.
 * @property pin Users old Pin set on card.
 * @property pinNew Users new Pin intended to set as new user's Pin on card.
 */
data class ChangePinParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val pin: SecureString,
    val pinNew: SecureString
)
