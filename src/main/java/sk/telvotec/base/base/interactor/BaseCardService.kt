package sk.telvotec.base.base.interactor

import android.nfc.TagLostException
import kotlinx.coroutines.withContext
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers

abstract class BaseCardService(val appDispatchers: AppDispatchers) {

  /**
   * Runs the card call on the IO dispatcher and returns any thrown Exception as a Failure instead
   * of rethrowing it.
   */
  suspend fun <T : Any> callApi(apiFunction: suspend () -> T): Result<T> =
      withContext(appDispatchers.IO) {
        try {
          Success(apiFunction())
        } catch (e: Exception) {
          // A lost NFC tag is reported by its root cause instead of the wrapping exception
          when (val rootCause = AppUtils.getRootCause(e)) {
            is TagLostException -> Failure(rootCause)
            else -> Failure(e)
          }
        }
      }
}
