/*
 * Network service that splits verification params into target URL and request body, calls the
 * Retrofit API with them, and lets the base class's callApi turn the response into a Result.
 */
package sk.telvotec.core.interactors.network.service

import sk.telvotec.base.base.interactor.BaseNetworkService
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.core.data.interactors.params.VerifyCertificateParams
import sk.telvotec.core.data.network.response.VerifyCertificateResponse
import sk.telvotec.core.interactors.network.api.CertificatesApi

class CertificatesServiceImpl(
    appDispatchers: AppDispatchers,
    private val api: CertificatesApi
) : BaseNetworkService(appDispatchers), CertificatesService {

    override suspend fun verifyCertificate(
        params: VerifyCertificateParams
    ): Result<VerifyCertificateResponse> {
        // params.url is passed as the @Url value, so it can be absolute or relative to the
        // client's base URL.
        return callApi { api.verifyCertificate(params.url, params.body) }
    }

}
