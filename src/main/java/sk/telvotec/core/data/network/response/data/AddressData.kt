/*
 * Gson-parsed address in which each of the four fields starts empty, so a key missing from the
 * JSON never leaves that field null.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class AddressData {
    @SerializedName("city")
    var city: String = ""

    @SerializedName("state")
    var state: String = ""

    @SerializedName("street")
    var street: String = ""

    @SerializedName("zip")
    var zip: String = ""
}
