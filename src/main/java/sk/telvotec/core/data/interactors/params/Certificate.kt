package sk.telvotec.core.data.interactors.params

import java.util.Date
import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters

/**
 * A certificate read from the card: the subject fields shown on screen, the expiry (notAfter) and
 * the DER bytes. Parcelable, so it can be handed to the detail screen.
 */
@Parcelize
data class Certificate(
    val type: CertificateType,
    val expirationDate: Date,
    val fullName: String,
    val givenName: String,
    val surname: String,
    val street: String,
    val city: String,
    val country: String,
    val serialNumber: String,
    val certificateData: ByteArray
) : AndroidParameters
