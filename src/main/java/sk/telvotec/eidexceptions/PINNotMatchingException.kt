/*
 * Signals that two PINs differ, with "PINs do not match" by default.
 */
package sk.telvotec.eidexceptions

class PINNotMatchingException(message: String? = "PINs do not match") : BaseException(message)
