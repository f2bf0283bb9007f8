/*
 * Holds provider details with required and optional Chat lists; only optionalChat is reassignable.
 */
package sk.telvotec.core.data.interactors.result

data class GDPRData(
    val providerName: String,
    val providerAddress: String,
    val providerInfo: String,
    val requiredChat: List<Chat>,
    var optionalChat: List<Chat>
)
