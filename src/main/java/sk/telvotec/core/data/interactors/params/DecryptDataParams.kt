package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Adds the data to decrypt, held as a Base64 String, to the app-selection inputs.
 */
data class DecryptDataParams(
	val cardService: CardService,
	val passportService: PassportService,
	val cardProfile: CardProfile,
	val certificateIndex: CertificateIndex,
	val dataToDecrypt: String
)
