/*
 * Declares the Retrofit call that posts a certificate verification body to a URL chosen per call.
 */
package sk.telvotec.core.interactors.network.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

import sk.telvotec.core.data.network.request.VerifyCertificateBody
import sk.telvotec.core.data.network.response.VerifyCertificateResponse

interface CertificatesApi {

    /**
     * Returning Response keeps non-2xx statuses from throwing and leaves status handling to the
     * caller.
     */
    @POST
    suspend fun verifyCertificate(
        @Url url: String,
        @Body verifyCertificateBody: VerifyCertificateBody
    ): Response<VerifyCertificateResponse>

}
