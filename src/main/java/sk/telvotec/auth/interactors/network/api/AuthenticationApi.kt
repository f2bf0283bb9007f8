/*
 * Declares the Retrofit endpoints for the EAC exchange: initial fetch, opening a session, starting
 * EAC, relaying APDUs and cancelling. Each call takes its full address through @Url, so the caller
 * picks where every request goes instead of a base URL. Returning Response means HTTP error codes
 * arrive as values rather than exceptions.
 */
package sk.telvotec.auth.interactors.network.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import sk.telvotec.core.data.network.request.CancelEACRequestBody
import sk.telvotec.core.data.network.request.ExecAPDUsRequestBody
import sk.telvotec.core.data.network.request.InitSessionRequestBody
import sk.telvotec.core.data.network.request.StartEacRequestBody
import sk.telvotec.core.data.network.response.CancelEacResponse
import sk.telvotec.core.data.network.response.ExecAPDUsResponse
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.data.network.response.InitSessionResponse
import sk.telvotec.core.data.network.response.StartEacResponse

interface AuthenticationApi {
    /**
     * This is the only GET and the only call that sends an Authorization header; the token is
     * passed verbatim, so any scheme prefix must already be part of it.
     */
    @GET
    suspend fun initEac(@Url url: String, @Header("Authorization") token: String): Response<InitEacResponse>

    @POST
    suspend fun initSession(
        @Url url: String,
        @Body initSessionRequestBody: InitSessionRequestBody,
    ): Response<InitSessionResponse>

    @POST
    suspend fun startEac(
        @Url url: String,
        @Body startEacRequestBody: StartEacRequestBody,
    ): Response<StartEacResponse>

    @POST
    suspend fun execAPDUs(
        @Url url: String,
        @Body execAPDUsRequestBody: ExecAPDUsRequestBody,
    ): Response<ExecAPDUsResponse>

    @POST
    suspend fun cancelEac(
        @Url url: String,
        @Body cancelEACRequestBody: CancelEACRequestBody,
    ): Response<CancelEacResponse>
}
