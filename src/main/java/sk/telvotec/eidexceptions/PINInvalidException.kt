package sk.telvotec.eidexceptions

class PINInvalidException(code: Int, s: String?) : BaseException(code, s)
