/*
 * Holds the same card, profile and certificate inputs as the sign-app selection params, plus a
 * scheme and a hash string.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class SignDataParams(
	val cardService: CardService,
	val passportService: PassportService,
	val cardProfile: CardProfile,
	val certificateIndex: CertificateIndex,
	val scheme: OIDScheme,
	val hash: String
)
