/*
 * Signals a suspended PIN, with "PIN suspended" as the default message.
 */
package sk.telvotec.eidexceptions

class PINSuspendedException(message: String? = "PIN suspended") : BaseException(message)
