/*
 * Groups an API key id, its value and a URL together.
 */
package sk.telvotec.core.data.interactors.params

data class InitEacISUseCaseParams(
    val apiKeyId: String,
    val apiKeyValue: String,
    val url: String
)
