/*
 * Signals a file whose format is wrong, and carries only a message.
 */
package sk.telvotec.eidexceptions

class FileFormatException(message: String?) : BaseException(message)
