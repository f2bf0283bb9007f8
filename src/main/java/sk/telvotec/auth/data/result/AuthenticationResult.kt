/*
 * Carries an authentication's result action, refresh address and verification code.
 */
package sk.telvotec.auth.data.result

data class AuthenticationResult(
    val resultAction: AuthenticationResultAction,
    val refreshAddress: String,
    val verificationCode: String
)
