/*
 * Gson-parsed command strings, where reading commands throws if the JSON lacks the key.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class ExecAPDUsInputData {
    @SerializedName("commands")
    lateinit var commands: List<String>
}
