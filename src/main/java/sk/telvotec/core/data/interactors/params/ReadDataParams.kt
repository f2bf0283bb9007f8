/*
 * Holds the URL and token that a data read is given.
 */
package sk.telvotec.core.data.interactors.params

data class ReadDataParams(
    val url: String,
    val token: String
)
