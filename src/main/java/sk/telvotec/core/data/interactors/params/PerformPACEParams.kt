/*
 * Groups the card and passport services, card profile, PACE type and SecureString PIN that one
 * PACE run needs.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Document number and dates default to empty strings, and resetSecureMessaging and
 * selectMasterFile to false; returnIdPICC has no default and must be passed.
 */
data class PerformPACEParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val paceType: PACEType,
    val securePin: SecureString,
    val documentNumber: String = "",
    val dateOfBirth: String = "",
    val dateOfExpiry: String = "",
    val returnIdPICC: Boolean,
    val resetSecureMessaging: Boolean = false,
    val selectMasterFile: Boolean = false
)
