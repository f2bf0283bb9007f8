package sk.telvotec.sign.interactors.usecase

import sk.telvotec.base.base.interactor.Result
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.core.data.interactors.params.VerifyCertificateParams
import sk.telvotec.core.data.network.request.VerifyCertificateBody
import sk.telvotec.core.data.network.response.VerifyCertificateResponse
import sk.telvotec.core.interactors.repository.CertificatesRepository
import sk.telvotec.sign.EIDSign

/**
 * Builds the verification URL for the current environment and passes it with the body to the
 * repository. The repository's Result is returned unchanged.
 */
internal class VerifyCertificateUseCaseImpl(
    private val certificatesRepository: CertificatesRepository
) : VerifyCertificateUseCase {

    override suspend operator fun invoke(
        body: VerifyCertificateBody
    ): Result<VerifyCertificateResponse> {

        // Endpoint is picked from EIDSign.environment on every call, so switching environments
        // takes effect on the next verification. Any environment not listed here falls back to the
        // test signing endpoint. The setting "sk.telvotec.eid.verifyCertificateUrl" points it at
        // another server, such as one on this machine.
        val url = System.getProperty("sk.telvotec.eid.verifyCertificateUrl") ?: when (EIDSign.environment) {
            Environment.PLAUT_DEV -> "https://dev.signing.example/certver/verifyCertificate"
            Environment.PLAUT_TEST -> "https://test.signing.example/certver/verifyCertificate"
            Environment.MINV_TEST -> "https://test.registry.example/certver/verifyCertificate"
            Environment.MINV_PROD -> "https://registry.example/certver/verifyCertificate"
            else -> "https://test.signing.example/certver/verifyCertificate"
        }

        return certificatesRepository.verifyCertificate(
            VerifyCertificateParams(
                url = url,
                body = body
            )
        )
    }
}
