/*
 * Carries an API key id and value together with a URL.
 */
package sk.telvotec.core.data.interactors.params

data class InitEacUseCaseParams(
    val apiKeyId: String,
    val apiKeyValue: String,
    val url: String
)
