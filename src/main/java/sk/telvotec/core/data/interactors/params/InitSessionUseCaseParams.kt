/*
 * Gathers card and passport services, a card profile, a server address and a cached
 * InitEacResponse into one value; copy() swaps a single field and keeps the rest.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.utils.profiles.CardProfile

data class InitSessionUseCaseParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val serverAddress: String,
    val initEacResponseCached: InitEacResponse
)
