package sk.telvotec.eidexceptions

class PINBlockedException : BaseException {
    constructor(code: Int, s: String? = "PIN blocked") : super(code, s)

    constructor(s: String? = "PIN blocked") : super(s)
}
