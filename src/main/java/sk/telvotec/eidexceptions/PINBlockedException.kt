/*
 * PIN blocked, with an optional code; the message defaults to "PIN blocked".
 */
package sk.telvotec.eidexceptions

class PINBlockedException : BaseException {
    constructor(code: Int, message: String? = "PIN blocked") : super(code, message)

    constructor(message: String? = "PIN blocked") : super(message)
}
