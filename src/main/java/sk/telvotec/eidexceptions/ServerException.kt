package sk.telvotec.eidexceptions

class ServerException : BaseException {
    constructor(code: Int, s: String?) : super(code, s)
    constructor(s: String?) : super(s)
}
