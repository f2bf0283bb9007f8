/*
 * Groups the certificate type and certificates found for each of QES, ES and ENC with an aggregate
 * string.
 */
package sk.telvotec.core.data.interactors.result

import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.interactors.params.CertificateType

/**
 * Each of the three certificates is nullable, so callers must handle any missing one.
 */
data class CertificatesResult(
        val certificateType: CertificateType,
        val certificateQES: Certificate?,
        val certificateES: Certificate?,
        val certificateENC: Certificate?,
        val certificatesJson: String
)
