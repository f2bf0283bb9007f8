/*
 * Load state for data: Success carries data, Error carries a throwable, and Loading carries
 * nothing.
 */
package sk.telvotec.base.base.interactor

sealed class DataLoadState<out T> {
  data class Success<out T : Any>(val data: T) : DataLoadState<T>()
  data class Error<out T>(val error: Throwable) : DataLoadState<T>()
  class Loading<out T> : DataLoadState<T>()
}
