/*
 * Successful Result holding a non-null value, read by getOrThrow and onSuccess.
 */
package sk.telvotec.base.base.interactor

data class Success<out T : Any>(val value: T) : Result<T>()
