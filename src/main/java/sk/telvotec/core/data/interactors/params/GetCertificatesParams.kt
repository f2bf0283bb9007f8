/*
 * Holds card services, card profile and certificate type; a plain class without generated equals,
 * copy or toString.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

class GetCertificatesParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val certificateType: CertificateType,
)
