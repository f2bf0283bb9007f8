/*
 * Common unchecked base for the exceptions in this package, holding an optional numeric code, a
 * message and extra data alongside any cause. Because the class is sealed, its direct subclasses
 * must sit in this package and module, so a when over BaseException can name them all. Each
 * constructor stores its arguments in the fields after the superclass call.
 */
package sk.telvotec.eidexceptions

import java.util.Locale

sealed class BaseException : RuntimeException {

    constructor(message: String?) : super(message) {
        this.message = message
    }

    constructor(message: String?, throwable: Throwable?) : super(message, throwable) {
        this.message = message
    }

    /**
     * Copies the cause's message, while code stays 0 and data stays null.
     */
    constructor(throwable: Throwable) : super(throwable) {
        this.message = throwable.message
    }

    /**
     * message keeps only name; the formatted text goes only to the superclass constructor.
     */
    constructor(name: String?, data: String?) : super(
        String.format(
            Locale.getDefault(),
            "",
            name,
            data
        )
    ) {
        this.message = name
        this.data = data
    }

    constructor(code: Int, message: String?) : super(String.format(Locale.getDefault(), "", code, message)) {
        this.code = code
        this.message = message
    }

    constructor(
        code: Int,
        name: String?,
        data: String?
    ) : super(String.format(Locale.getDefault(), "", code, name, data)) {
        this.code = code
        this.message = name
        this.data = data
    }

    constructor(code: Int, message: String?, throwable: Throwable?) : super(
        String.format(
            Locale.getDefault(),
            "",
            code,
            message
        ), throwable
    ) {
        this.code = code
        this.message = message
    }

    constructor(code: Int, throwable: Throwable) : super(String.format(
        Locale.getDefault(),
        "", code,
        throwable.message
    ), throwable) {
        this.code = code
        this.message = throwable.message
    }
    
    /**
     * These initializers run before every constructor body, so the body's assignments are what
     * remain. code stays 0 unless a constructor taking a code is used.
     */
    var code = 0
        private set
    /**
     * Overrides Throwable.message, so reads return this field and not the text given to the
     * superclass constructor.
     */
    override var message: String? = null

    /**
     * Set only by the constructors that take name and data, and null otherwise.
     */
    var data: String? = null
        private set
}
