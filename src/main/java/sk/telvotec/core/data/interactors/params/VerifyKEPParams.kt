/*
 * Bundles the card service, passport service, card profile, certificate index and PIN into one
 * value passed to the verification step, with the PIN held as a SecureString.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.profiles.CardProfile

data class VerifyKEPParams(
        val cardService: CardService,
        val passportService: PassportService,
        val cardProfile: CardProfile,
        val certificateIndex: CertificateIndex,
        val securePin: SecureString
)
