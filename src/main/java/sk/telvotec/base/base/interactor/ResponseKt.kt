/*
 * Maps a Retrofit response to outcomes. getResult builds a Result, while onFailure and onSuccess
 * run callbacks directly on the response.
 */
@file:JvmName("ResponseKt")

package sk.telvotec.base.base.interactor

import retrofit2.Response
import sk.telvotec.eidexceptions.ServerException
import sk.telvotec.eidexceptions.UnexpectedException

/**
 * A 2xx response with a null body, for example a 204, fails with a ServerException. A non-2xx
 * response uses its HTTP code and message.
 */
fun <T : Any> Response<T>.getResult(): Result<T> = when {
  isSuccessful -> when {
    body() != null -> Success(body()!!)
    else ->
      when {
        isSuccessful && body() == null -> Failure(ServerException("Response body is empty"))
        else -> Failure(UnexpectedException("Response parsing error"))
      }
  }
  else -> Failure(ServerException(code(), message()))
}

/**
 * A successful response that has a body runs no action.
 */
fun <T> Response<T>.onFailure(action: (ServerException) -> Unit) = when {
  isSuccessful -> when {
    body() == null -> action(ServerException("Response body is empty"))
    else -> {
    }
  }
  else -> action(ServerException(code(), message()))
}

fun <T> Response<T>.onSuccess(action: (T) -> Unit): Response<T> {
  if (isSuccessful && body() != null) action(body()!!)
  return this
}
