/*
 * A Timber tree that keeps recent log messages in a bounded in-memory list and joins them, one per
 * line, into a single text. Every Timber call reaches logRelease, which stores the message and,
 * for any priority other than VERBOSE or DEBUG, stores the throwable's stack trace as a separate
 * entry. logDebug stores a stack trace whatever the priority. All list access goes through one
 * lock, so messages from different threads are appended whole and in lock order.
 */
package sk.telvotec.base.utils.loggers

import android.util.Log
import java.util.LinkedList
import sk.telvotec.base.utils.helpers.trimEndOfString
import timber.log.Timber

class TimberCrashLogger : Timber.Tree() {

    private val logMsgList: LinkedList<String> = LinkedList()
    private val lock = Any()

    /**
     * The tag is dropped, so only priority, message and throwable reach the buffer.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        logRelease(priority, message, t)
    }

    fun clearLogs() {
        synchronized(lock) {
            logMsgList.clear()
        }
    }

    fun getFormattedLogs(): String {
        synchronized(lock) {
            if (logMsgList.isEmpty()) {
                return "NO LOGS"
            } else {
                val sb = StringBuilder()
                for (i in 0 until logMsgList.size) {
                    sb.append(logMsgList[i])
                    sb.append("\n")
                }
                return sb.toString()
            }
        }
    }

    fun logDebug(message: String, throwable: Throwable?) {
        logMessage(message)
        if (throwable != null) {
            // The stack trace is its own entry, so it counts toward the message limit and is
            // trimmed to MAX_LENGTH_OF_LOG_STRING on its own.
            val stackTrace = Log.getStackTraceString(throwable)
            logMessage(stackTrace)
        }
    }

    fun logRelease(priority: Int, message: String, throwable: Throwable?) {
        logMessage(message)
        if (priority != Log.VERBOSE && priority != Log.DEBUG) {
            throwable?.let {
                val stackTrace = Log.getStackTraceString(it)
                logMessage(stackTrace)
            }
        }
    }

    fun logMessage(message: String) {
        // Trimming runs before the lock is taken, so only the list update is serialized.
        val trimmedMessage = message.trimEndOfString(TimberCrashLoggerKt.MAX_LENGTH_OF_LOG_STRING)
        synchronized(lock) {
            logMsgList.add(trimmedMessage)
            // Because the check is >, the list keeps up to NUMBER_OF_MESSAGES_LIMIT entries; with
            // a limit of 3, the fourth add drops the oldest.
            if (logMsgList.size > TimberCrashLoggerKt.NUMBER_OF_MESSAGES_LIMIT) {
                logMsgList.removeFirst()
            }
        }
    }
}
