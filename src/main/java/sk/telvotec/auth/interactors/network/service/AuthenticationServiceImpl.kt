/*
 * Adapts the Retrofit authentication API to the AuthenticationService contract, with one method
 * per endpoint. Each method takes the address and request body out of its params object and hands
 * the raw call to callApi, inherited from BaseNetworkService. callApi turns the Retrofit Response
 * into the app's Result type.
 */
package sk.telvotec.auth.interactors.network.service

import sk.telvotec.auth.interactors.network.api.AuthenticationApi
import sk.telvotec.base.base.interactor.BaseNetworkService
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.core.data.interactors.params.CancelEacParams
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsParams
import sk.telvotec.core.data.interactors.params.InitEacParams
import sk.telvotec.core.data.interactors.params.InitSessionParams
import sk.telvotec.core.data.interactors.params.StartEacParams
import sk.telvotec.core.data.network.response.CancelEacResponse
import sk.telvotec.core.data.network.response.ExecAPDUsResponse
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.data.network.response.InitSessionResponse
import sk.telvotec.core.data.network.response.StartEacResponse

/**
 * The dispatchers go straight to the base class; the only field kept here is the API.
 */
class AuthenticationServiceImpl(
    appDispatchers: AppDispatchers,
    private val api: AuthenticationApi,
) : BaseNetworkService(appDispatchers), AuthenticationService {
    /**
     * initEac is the only method that forwards a token; the others send a request body to the
     * given URL.
     */
    override suspend fun initEac(params: InitEacParams): Result<InitEacResponse> = callApi {
        api.initEac(params.url, params.token)
    }

    override suspend fun initSession(params: InitSessionParams): Result<InitSessionResponse> = callApi {
        api.initSession(params.url, params.initSessionRequest)
    }

    override suspend fun startEac(params: StartEacParams): Result<StartEacResponse> = callApi {
        api.startEac(params.url, params.startEacRequest)
    }

    override suspend fun execAPDUs(params: ExecuteAPDUsParams): Result<ExecAPDUsResponse> = callApi {
        api.execAPDUs(params.url, params.execAPDUsRequest)
    }

    override suspend fun cancelEac(params: CancelEacParams): Result<CancelEacResponse> = callApi {
        api.cancelEac(params.url, params.cancelEACRequest)
    }
}
