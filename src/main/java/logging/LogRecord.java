/*
 * Read side of a queued event, consumed by LogBackend.write when formatting.
 */
package logging;

/**
 * What a backend reads from a queued event to write it.
 */
public interface LogRecord {

    LogLevel getLevel();

    String getMessage();

    Object[] getArgs();

    Throwable getThrowable();
}
