/*
 * Signals an invalid CAN, with "CAN invalid" as the default message.
 */
package sk.telvotec.eidexceptions

class CANInvalidException(message: String? = "CAN invalid") : BaseException(message)
