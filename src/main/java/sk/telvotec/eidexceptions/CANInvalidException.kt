package sk.telvotec.eidexceptions

class CANInvalidException(s: String? = "CAN invalid") : BaseException(s)
