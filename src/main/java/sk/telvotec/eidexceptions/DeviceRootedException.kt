package sk.telvotec.eidexceptions

class DeviceRootedException(s: String? = "Device is rooted") : BaseException(s)
