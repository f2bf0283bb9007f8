/*
 * An AndroidParameters value with no fields, used where an activity takes no parameters. It writes
 * nothing to a Parcel, and CREATOR rebuilds it without reading anything.
 */
package sk.telvotec.base.base.activity

import android.os.Parcel
import android.os.Parcelable

class NoParameters() : AndroidParameters {

    constructor(source: Parcel) : this()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NoParameters> = object : Parcelable.Creator<NoParameters> {
            override fun createFromParcel(source: Parcel): NoParameters =
                NoParameters(source)

            override fun newArray(size: Int): Array<NoParameters?> = arrayOfNulls(size)
        }
    }
}
