/*
 * Runs a Retrofit call on the IO dispatcher and turns its response into a Success or Failure
 * through getResult.
 */
package sk.telvotec.base.base.interactor

import kotlinx.coroutines.withContext
import retrofit2.Response
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.eidexceptions.UnexpectedException

abstract class BaseNetworkService(val appDispatchers: AppDispatchers) {

  suspend fun <T : Any> callApi(apiFunction: suspend () -> Response<T>): Result<T> =
      withContext(appDispatchers.IO) {
        try {
          apiFunction().getResult()
        } catch (e: Exception) {
          e.printStackTrace()
          // Any exception thrown by the call is wrapped in UnexpectedException and returned
          // instead of being rethrown.
          Failure(UnexpectedException(e))
        }
      }
}
