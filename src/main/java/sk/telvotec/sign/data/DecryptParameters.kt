/*
 * Carries a certificate index and the string data to decrypt, parcelized for passing as
 * AndroidParameters.
 */
package sk.telvotec.sign.data

import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters
import sk.telvotec.core.data.interactors.params.CertificateIndex

@Parcelize
data class DecryptParameters(
    val certificateIndex: CertificateIndex,
    val dataToDecrypt: String,
) : AndroidParameters
