/*
 * Carries apiKey together with apiKeyValue for the data-reading use case.
 */
package sk.telvotec.core.data.interactors.params

data class ReadDataUseCaseParams(
    val apiKey: String,
    val apiKeyValue: String
)
