/*
 * Logger that writes nothing itself: every level method turns its arguments into a LogEvent and
 * adds it to the queue given to the constructor, leaving formatting and output to whatever reads
 * that queue. Each event carries the time of the call, the level, the backend and its name, the
 * message, the arguments, the throwable and the calling thread's name.
 */
package logging;

import logsupport.LogBackend;
import logapi.Logger;
import logapi.Marker;

import java.util.Queue;

public class QueuedLogger implements Logger {

    LogBackend logger;
    String name;
    Queue<LogEvent> queue;

    public QueuedLogger(LogBackend backend, Queue<LogEvent> eventQueue) {
        logger = backend;
        // The name is read from the backend once here and reused for every event.
        name = logger.getName();
        queue = eventQueue;
    }

    /**
     * The timestamp and thread name are taken at enqueue time, so the event records when and where
     * the call was made even if it is handled later. Queue.add on a full bounded queue throws
     * IllegalStateException.
     */
    private void enqueue(LogLevel level, Marker marker, String msg, Object[] args, Throwable throwable) {
        LogEvent event = new LogEvent();
        event.setTimestamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(logger);
        event.setLoggerName(name);
        event.setMessage(msg);
        event.setArgs(args);
        event.setThrowable(throwable);
        event.setThreadName(Thread.currentThread().getName());
        queue.add(event);
    }

    private void log(LogLevel level, String msg, Object[] args, Throwable throwable) {
        enqueue(level, null, msg, args, throwable);
    }

    @Override
    public void info(String format, Object... args) {
        // Varargs overloads store the caller's array as is, so changing that array afterwards also
        // changes the queued event's arguments.
        log(LogLevel.INFO, format, args, null);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(LogLevel.INFO, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(LogLevel.WARN, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void info(String format, Object arg) {
        log(LogLevel.INFO, format, new Object[] { arg }, null);
    }

    @Override
    public void warn(String format, Object arg) {
        log(LogLevel.WARN, format, new Object[] { arg }, null);
    }

    @Override
    public void debug(String format, Object... args) {
        log(LogLevel.DEBUG, format, args, null);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(LogLevel.DEBUG, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void warn(String msg, Throwable t) {
        // Throwable overloads queue null arguments and keep the message text as the format.
        log(LogLevel.WARN, msg, null, t);
    }

    @Override
    public void error(String msg) {
        log(LogLevel.ERROR, msg, null, null);
    }

    @Override
    public void trace(String msg) {
        log(LogLevel.TRACE, msg, null, null);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(LogLevel.ERROR, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void trace(String format, Object arg) {
        log(LogLevel.TRACE, format, new Object[] { arg }, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(LogLevel.ERROR, msg, null, t);
    }

    @Override
    public void info(String msg) {
        log(LogLevel.INFO, msg, null, null);
    }

    @Override
    public void warn(String msg) {
        log(LogLevel.WARN, msg, null, null);
    }

    @Override
    public void debug(String format, Object arg) {
        log(LogLevel.DEBUG, format, new Object[] { arg }, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(LogLevel.TRACE, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void trace(String format, Object... args) {
        log(LogLevel.TRACE, format, args, null);
    }

    @Override
    public void verbose(String format, Object arg) {
        // verbose is queued at TRACE, because no separate verbose level is used here.
        log(LogLevel.TRACE, format, new Object[] { arg }, null);
    }

}
