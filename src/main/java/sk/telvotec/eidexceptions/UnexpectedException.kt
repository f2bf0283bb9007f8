package sk.telvotec.eidexceptions

class UnexpectedException : BaseException {
    constructor(s: String?) : super(s)
    constructor(s: String?, throwable: Throwable) : super(s, throwable)
    constructor(throwable: Throwable) : super(throwable)
}
