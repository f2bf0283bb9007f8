/*
 * Gson-mapped command list; reading it before Gson sets it throws.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class StartEacInputData {
    @SerializedName("commands")
    lateinit var commands: List<String>
}
