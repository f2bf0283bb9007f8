package sk.telvotec.eidexceptions

class PINNotActivatedException : BaseException {
    constructor(code: Int, s: String? = "PIN not activated") : super(code, s)
    constructor(s: String? = "PIN not activated") : super(s)
}
