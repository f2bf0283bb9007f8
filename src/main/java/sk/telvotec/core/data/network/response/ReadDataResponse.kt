/*
 * Gson-parsed response in which result and resultUrl keep their defaults when their keys are
 * missing from the JSON.
 */
package sk.telvotec.core.data.network.response

import com.google.gson.annotations.SerializedName
import sk.telvotec.core.data.network.response.data.ResultData

class ReadDataResponse {
    /**
     * Stays unset if the JSON lacks this key, and reading it then throws.
     */
    @SerializedName("eacInitUrl")
    lateinit var eacInitUrl: String

    @SerializedName("result")
    val result: ResultData = ResultData()

    @SerializedName("resultUrl")
    var resultUrl: String = ""
}
