/*
 * Declares leveled logging from trace up to error, with overloads for a plain message, one or two
 * arguments, or varargs, so callers with few arguments avoid building an array. Only warn and
 * error accept a Throwable, which is passed apart from the placeholder arguments.
 */
package logapi;

/**
 * The logging calls of the certificate module. Messages use "{}" placeholders, filled from the
 * arguments in order.
 */
public interface Logger {

    String getName();

    void trace(String msg);

    void trace(String format, Object arg);

    void trace(String format, Object arg1, Object arg2);

    void trace(String format, Object... args);

    /** Written at the trace level. */
    void verbose(String format, Object arg);

    void debug(String format, Object arg);

    void debug(String format, Object arg1, Object arg2);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object arg);

    void info(String format, Object arg1, Object arg2);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object arg);

    void warn(String format, Object arg1, Object arg2);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object arg1, Object arg2);

    void error(String msg, Throwable t);
}
