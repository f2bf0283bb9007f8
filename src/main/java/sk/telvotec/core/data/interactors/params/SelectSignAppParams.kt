/*
 * Carries the card and JMRTD passport services, the card profile and a certificate index together
 * as one immutable value.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class SelectSignAppParams(
	val cardService: CardService,
	val passportService: PassportService,
	val cardProfile: CardProfile,
	val certificateIndex: CertificateIndex
)
