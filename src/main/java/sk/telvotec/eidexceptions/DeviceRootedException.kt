/*
 * Signals a rooted device, with "Device is rooted" as the default message.
 */
package sk.telvotec.eidexceptions

class DeviceRootedException(message: String? = "Device is rooted") : BaseException(message)
