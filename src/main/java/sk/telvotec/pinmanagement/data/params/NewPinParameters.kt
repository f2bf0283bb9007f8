/*
 * Carries a scanned NFC tag as parcelable Android screen parameters.
 */
package sk.telvotec.pinmanagement.data.params

import android.nfc.Tag
import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters

/**
 * Parcelize generates the Parcel code; Tag is itself Parcelable.
 */
@Parcelize
data class NewPinParameters constructor(
    val tag: Tag
) : AndroidParameters
