/*
 * Reports a missing certificate, defaulting to "Certificate not found", and can keep the
 * underlying cause. The cause-only constructor always uses that fixed text.
 */
package sk.telvotec.eidexceptions

class CertificateNotFoundException : BaseException {
    constructor(message: String? = "Certificate not found") : super(message)
    constructor(message: String? = "Certificate not found", throwable: Throwable) : super(message, throwable)
    constructor(throwable: Throwable) : super("Certificate not found", throwable)
}
