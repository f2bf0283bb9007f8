/*
 * Wraps an unexpected failure. The cause-only constructor takes its message from the cause.
 */
package sk.telvotec.eidexceptions

class UnexpectedException : BaseException {
    constructor(message: String?) : super(message)
    constructor(message: String?, throwable: Throwable) : super(message, throwable)
    constructor(throwable: Throwable) : super(throwable)
}
