/*
 * Bundles a certificates view type with a certificate type so both can be passed together as
 * parcelable AndroidParameters.
 */
package sk.telvotec.sign.data

import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters
import sk.telvotec.core.data.interactors.params.CertificateType

@Parcelize
data class CertificatesParameters(
    val viewType: CertificatesViewType,
    val certificateType: CertificateType,
) : AndroidParameters
