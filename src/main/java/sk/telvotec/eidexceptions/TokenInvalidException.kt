/*
 * Invalid token error, raised either with a numeric code or with a message only.
 */
package sk.telvotec.eidexceptions

class TokenInvalidException : BaseException {
    constructor(code: Int, message: String?) : super(code, message)
    constructor(message: String?) : super(message)
}
