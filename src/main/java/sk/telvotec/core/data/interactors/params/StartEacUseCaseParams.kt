/*
 * Gathers the card services and profile, an idPICC string, a server address, a cached init-session
 * response and a string list into one immutable value.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.data.network.response.InitSessionResponse
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Callers that omit isInspectionMode get true.
 */
data class StartEacUseCaseParams(
	val cardService: CardService,
	val passportService: PassportService,
	val cardProfile: CardProfile,
	val idPICC: String,
	val serverAddress: String,
	val initSessionResponseCached: InitSessionResponse,
	val finalChat: List<String>,
	val isInspectionMode: Boolean = true
)
