/*
 * Holds a 3000 maximum log string length and a 350 message-count limit.
 */
package sk.telvotec.base.utils.loggers;

public final class RestLoggerKt {
    public static final int MAX_LENGTH_OF_LOG_STRING = 3000;

    public static final int NUMBER_OF_MESSAGES_LIMIT = 350;

}
