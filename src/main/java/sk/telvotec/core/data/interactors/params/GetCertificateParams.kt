/*
 * Bundles card services, a card profile and a certificate type; as a plain class, equality is by
 * identity.
 */
package sk.telvotec.core.data.interactors.params

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

class GetCertificateParams(
    val cardService: CardService,
    val passportService: PassportService,
    val cardProfile: CardProfile,
    val certificateType: CertificateType,
)
