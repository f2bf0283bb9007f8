/*
 * Parcelable bundle of an integer certificate index, a scheme string and the data to sign.
 */
package sk.telvotec.sign.data

import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters

@Parcelize
data class SignParameters(
    val certificateIndex: Int,
    val scheme: String,
    val dataToSign: String,
) : AndroidParameters
