/*
 * Repository that passes verification params to the certificates service and returns its outcome.
 * Success is rebuilt around the same value, and Failure is returned as the same object.
 */
package sk.telvotec.core.interactors.repository

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.VerifyCertificateParams
import sk.telvotec.core.data.network.response.VerifyCertificateResponse
import sk.telvotec.core.interactors.network.service.CertificatesService

class CertificatesRepositoryImpl(
    private val certificatesService: CertificatesService
) : CertificatesRepository {

    override suspend fun verifyCertificate(
        params: VerifyCertificateParams
    ): Result<VerifyCertificateResponse> {
        // This when is an expression, so it must cover every Result subtype; adding one would need
        // a branch here.
        return when (val result = certificatesService.verifyCertificate(params)) {
            is Success -> Success(result.value)
            is Failure -> result
        }
    }

}
