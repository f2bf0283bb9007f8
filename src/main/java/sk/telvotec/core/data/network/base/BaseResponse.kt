/*
 * Holds response fields that Gson fills by reflection from matching JSON keys.
 */
package sk.telvotec.core.data.network.base

import com.google.gson.annotations.SerializedName

abstract class BaseResponse {

    /**
     * A key missing from the JSON leaves its field unset, so reading it throws.
     */
    @SerializedName("sessionId")
    lateinit var sessionId: String

    @SerializedName("module")
    lateinit var module: String

    @SerializedName("method")
    lateinit var method: String

    @SerializedName("step")
    lateinit var step: String

    @SerializedName("status")
    lateinit var status: Status
}
