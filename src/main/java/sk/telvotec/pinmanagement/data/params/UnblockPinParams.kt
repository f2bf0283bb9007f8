package sk.telvotec.pinmanagement.data.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Data source parameters needed for unblock pin use case.
 *
 * @property cardService Interface to card service on NFC passport
 * @property passportService AccessControlProtocol to passport.
 * @property cardProfile Card profile data wrapper.
 * @property newPIN the newly chosen pin to set when unblocking
 */
data class UnblockPinParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val newPIN: SecureString
)
