/*
 * Outcome of a call: either a Success holding a value or a Failure holding an exception, with
 * helpers to query, unwrap or log it.
 */
package sk.telvotec.base.base.interactor

import timber.log.Timber

sealed class Result<out T : Any> {

  val isSuccess: Boolean
    get() = this is Success

  val isFailure: Boolean
    get() = this is Failure

  @Throws(Exception::class)
  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw exception
  }

  fun exceptionOrNull(): Throwable? = when (this) {
    is Success -> null
    is Failure -> exception
  }

  /**
   * Logs a failure's exception at warning level.
   */
  fun log() {
    Timber.i("Success: $isSuccess")
    if (this is Success) Timber.i("Result: $value")
    if (this is Failure) Timber.w(exception)
  }
}
