package sk.telvotec.eidexceptions

import java.util.Locale

sealed class BaseException : RuntimeException {

    constructor(s: String?) : super(s) {
        this.message = s
    }

    constructor(s: String?, throwable: Throwable?) : super(s, throwable) {
        this.message = s
    }

    constructor(throwable: Throwable) : super(throwable) {
        this.message = throwable.message
    }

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

    constructor(code: Int, s: String?) : super(String.format(Locale.getDefault(), "", code, s)) {
        this.code = code
        this.message = s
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

    constructor(code: Int, s: String?, throwable: Throwable?) : super(
        String.format(
            Locale.getDefault(),
            "",
            code,
            s
        ), throwable
    ) {
        this.code = code
        this.message = s
    }

    constructor(code: Int, throwable: Throwable) : super(String.format(
        Locale.getDefault(),
        "", code,
        throwable.message
    ), throwable) {
        this.code = code
        this.message = throwable.message
    }
    
    var code = 0
        private set
    override var message: String? = null

    var data: String? = null
        private set
}
