package sk.telvotec.core.data.interactors.params

/**
 * The server address and the session fields of the EAC session to cancel.
 */
data class CancelEacUseCaseParams(
    val serverAddress: String,
    val sessionId: String,
    val module: String,
    val method: String
)
