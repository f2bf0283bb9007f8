/*
 * Unchecked error saying a requested action is not supported.
 */
package sk.telvotec.eidexceptions

class ActionNotSupportedException(message: String?) : BaseException(message)
