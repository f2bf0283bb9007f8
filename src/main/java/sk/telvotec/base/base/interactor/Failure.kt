/*
 * Failed Result holding its exception; typed Nothing, so it fits every Result.
 */
package sk.telvotec.base.base.interactor

data class Failure(val exception: Exception) : Result<Nothing>()
