package sk.telvotec.eidexceptions

class CertificateNotFoundException : BaseException {
    constructor(s: String? = "Certificate not found") : super(s)
    constructor(s: String? = "Certificate not found", throwable: Throwable) : super(s, throwable)
    constructor(throwable: Throwable) : super("Certificate not found", throwable)
}
