/*
 * Chainable Result helpers. onFailed needs an action that never returns, such as a throw or a
 * non-local return, and yields the unwrapped value.
 */
@file:JvmName("ResultKt")

package sk.telvotec.base.base.interactor

inline fun <T : Any> Result<T>.onFailed(action: (Failure) -> Nothing): T = when (this) {
  is Success -> value
  is Failure -> action(this)
}

fun <T : Any> Result<T>.onFailure(action: (Exception) -> Unit): Result<T> {
  if (this is Failure) action(exception)
  return this
}

fun <T : Any> Result<T>.onSuccess(action: (T) -> Unit): Result<T> {
  if (this is Success) action(value)
  return this
}
