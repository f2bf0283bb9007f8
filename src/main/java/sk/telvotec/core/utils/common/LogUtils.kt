/*
 * Thin helpers that forward clearing and debug logging to a TimberCrashLogger, plus one that logs
 * the current time as an HTTP-style GMT date string.
 */
package sk.telvotec.core.utils.common

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import sk.telvotec.base.utils.loggers.TimberCrashLogger

object LogUtils {

    fun clearLogs(timberLogger: TimberCrashLogger) {
        timberLogger.clearLogs()
    }

    fun logCurrentDatetime(timberLogger: TimberCrashLogger) {
        val date = Calendar.getInstance().time
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        // GMT with Locale.US makes the output independent of the device's zone and language:
        // English day and month names, and zzz printing GMT.
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        val dateFormatted = formatter.format(date)

        timberLogger.d("\nDate: %s", dateFormatted)
    }

    fun logMessage(timberLogger: TimberCrashLogger, message: String) {
        timberLogger.d(message)
    }

    fun logMessage(timberLogger: TimberCrashLogger, message: String, error: Throwable) {
        timberLogger.d(error, message)
    }
}
