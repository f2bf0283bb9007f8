package sk.telvotec.eidexceptions

class PINNotMatchingException(s: String? = "PINs do not match") : BaseException(s)
