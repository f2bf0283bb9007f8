/*
 * Collects HTTP logging lines from an OkHttp logging interceptor into a bounded in-memory list and
 * renders them as one text block. The interceptor's log call feeds logMessage, which trims each
 * line and appends it. getFormattedLogs and clearLogs read or empty the same list, and all three
 * hold one shared lock so that concurrent requests and readers never see a half-updated list.
 */
package sk.telvotec.base.utils.loggers

import java.util.LinkedList
import okhttp3.logging.HttpLoggingInterceptor
import sk.telvotec.base.utils.helpers.trimEndOfString

class RestLogger : HttpLoggingInterceptor.Logger {
    private val logMsgList: LinkedList<String> = LinkedList()
    private val lock = Any()

    override fun log(message: String) {
        logMessage(message)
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
                    val message = logMsgList[i]
                    // Lines starting with --> or <-- open a request or a response, so a blank line
                    // separates each exchange in the output.
                    if (message.startsWith("-->") || message.startsWith("<--")) {
                        sb.append("\n")
                    }
                    sb.append(message)
                    sb.append("\n")
                }
                return sb.toString()
            }
        }
    }

    fun logMessage(message: String) {
        val trimmedMessage = message.trimEndOfString(RestLoggerKt.MAX_LENGTH_OF_LOG_STRING)
        synchronized(lock) {
            logMsgList.addLast(trimmedMessage)
            // Because the check is >=, the list holds at most NUMBER_OF_MESSAGES_LIMIT - 1 lines;
            // with a limit of 3, adding the third line drops the oldest and leaves two.
            if (logMsgList.size >= RestLoggerKt.NUMBER_OF_MESSAGES_LIMIT) {
                logMsgList.removeFirst()
            }
        }
    }
}
