/*
 * Holds a 1000 maximum log string length and a 250 message-count limit.
 */
package sk.telvotec.base.utils.loggers;

public final class TimberCrashLoggerKt {
    public static final int MAX_LENGTH_OF_LOG_STRING = 1000;
    public static final int NUMBER_OF_MESSAGES_LIMIT = 250;

}
