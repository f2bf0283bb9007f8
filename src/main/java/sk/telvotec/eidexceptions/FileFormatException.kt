package sk.telvotec.eidexceptions

class FileFormatException(s: String?) : BaseException(s)
