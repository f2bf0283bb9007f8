/*
 * Sends a certificate to a verification use case on a main-thread coroutine and reports the
 * outcome through callbacks. The use case is fetched lazily from the root scope of the EIDSign
 * Koin container on first use. Each call launches on one shared scope and turns a Success into
 * JSON for onSuccess, or a Failure into its exception for onError. destroy cancels that scope and
 * any work still running on it.
 */
package sk.telvotec.sign.utils

import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatformTools
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.network.request.VerifyCertificateBody
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.interactors.usecase.VerifyCertificateUseCase

class CertificateVerificationHelper {

    @OptIn(KoinInternalApi::class)
    private val rootScope = EIDSign.get().koin.scopeRegistry.rootScope

    val verifyCertificateUseCase: VerifyCertificateUseCase by lazy(KoinPlatformTools.defaultLazyMode()) {
        rootScope.get()
    }

    /**
     * MainScope runs both callbacks on the main dispatcher.
     */
    private val scope = MainScope()

    fun destroy() {
        scope.cancel()
    }

    fun verifyCertificate(
        certificateEncoded: String,
        onSuccess: ((String) -> Unit),
        onError: (e: Exception) -> Unit
    ) {
        val body = VerifyCertificateBody(certificateEncoded)

        scope.launch {
            val response = verifyCertificateUseCase.invoke(body)
            // A response that is neither Success nor Failure invokes neither callback.
            if (response is Success) {
                response.value.let {
                    onSuccess.invoke(Gson().toJson(it))
                }
            }

            if (response is Failure) {
                onError.invoke(response.exception)
            }
        }
    }
}
