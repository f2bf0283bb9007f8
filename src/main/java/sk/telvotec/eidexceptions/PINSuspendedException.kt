package sk.telvotec.eidexceptions

class PINSuspendedException(s: String? = "PIN suspended") : BaseException(s)
