/*
 * Holds a URL and a token; data class equality compares both.
 */
package sk.telvotec.core.data.interactors.params

data class InitEacParams(
    val url: String,
    val token: String
)
