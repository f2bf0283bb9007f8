/*
 * Invalid PIN error that always requires both a numeric code and a message.
 */
package sk.telvotec.eidexceptions

class PINInvalidException(code: Int, message: String?) : BaseException(code, message)
