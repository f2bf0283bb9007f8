/*
 * Holds a code and text pair, both strings, read by Gson from JSON.
 */
package sk.telvotec.core.data.network.base

import com.google.gson.annotations.SerializedName

data class Status constructor(
    @SerializedName("code")
    val code: String,
    @SerializedName("text")
    val text: String
)
