/*
 * Pairs a single certificate with its text form held in certificateJson.
 */
package sk.telvotec.core.data.interactors.result

import sk.telvotec.core.data.interactors.params.Certificate

data class CertificateResult(
        val certificate: Certificate,
        val certificateJson: String
)
