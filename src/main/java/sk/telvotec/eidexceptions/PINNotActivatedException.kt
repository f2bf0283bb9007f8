/*
 * PIN not activated, with an optional code and a default message text.
 */
package sk.telvotec.eidexceptions

class PINNotActivatedException : BaseException {
    constructor(code: Int, message: String? = "PIN not activated") : super(code, message)
    constructor(message: String? = "PIN not activated") : super(message)
}
