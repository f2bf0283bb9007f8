/*
 * Pairs a URL with a token as one immutable value.
 */
package sk.telvotec.core.data.interactors.params

data class InitEacISParams(
    val url: String,
    val token: String
)
