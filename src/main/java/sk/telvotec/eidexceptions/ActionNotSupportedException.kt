package sk.telvotec.eidexceptions

class ActionNotSupportedException(s: String?) : BaseException(s)
