package logging;

import logsupport.LogBackend;
import logapi.Logger;
import logapi.Marker;

import java.util.Queue;

/**
 * Records each call as a LogEvent on a shared queue; nothing is formatted or written here.
 */
public class QueuedLogger implements Logger {

    LogBackend logger;
    String name;
    Queue<LogEvent> queue;

    public QueuedLogger(LogBackend l, Queue<LogEvent> q) {
        logger = l;
        // The name is read once, at construction, and copied into every event.
        name = logger.getName();
        queue = q;
    }

    /**
     * The timestamp and thread name are captured at the call, because they would be wrong if read
     * later when the event is taken off the queue. args is stored as the caller's array, so
     * changes made to it afterwards show up in the event.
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
        Thread currentThread = Thread.currentThread();
        event.setThreadName(currentThread.getName());
        // On a capacity-limited queue, add throws IllegalStateException when the queue is full.
        queue.add(event);
    }

    /**
     * The marker is always null, since no overload here takes one.
     */
    private void log(LogLevel level, String msg, Object[] args, Throwable throwable) {
        enqueue(level, null, msg, args, throwable);
    }

    @Override
    public void info(String arg0, Object... arg1) {
        log(LogLevel.INFO, arg0, arg1, null);
    }

    @Override
    public void info(String arg0, Object arg1, Object arg2) {
        log(LogLevel.INFO, arg0, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void warn(String arg0, Object arg1, Object arg2) {
        log(LogLevel.WARN, arg0, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void info(String arg0, Object arg1) {
        log(LogLevel.INFO, arg0, new Object[] { arg1 }, null);
    }

    @Override
    public void warn(String arg0, Object arg1) {
        log(LogLevel.WARN, arg0, new Object[] { arg1 }, null);
    }

    @Override
    public void debug(String arg0, Object... arg1) {
        log(LogLevel.DEBUG, arg0, arg1, null);
    }

    @Override
    public void debug(String arg0, Object arg1, Object arg2) {
        log(LogLevel.DEBUG, arg0, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void warn(String arg0, Throwable arg1) {
        // Throwable overloads pass null args, not an empty array.
        log(LogLevel.WARN, arg0, null, arg1);
    }

    @Override
    public void error(String arg0) {
        log(LogLevel.ERROR, arg0, null, null);
    }

    @Override
    public void trace(String arg0) {
        log(LogLevel.TRACE, arg0, null, null);
    }

    @Override
    public void error(String arg0, Object arg1, Object arg2) {
        log(LogLevel.ERROR, arg0, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void trace(String arg0, Object arg1) {
        log(LogLevel.TRACE, arg0, new Object[] { arg1 }, null);
    }

    @Override
    public void error(String arg0, Throwable arg1) {
        log(LogLevel.ERROR, arg0, null, arg1);
    }

    @Override
    public void info(String arg0) {
        log(LogLevel.INFO, arg0, null, null);
    }

    @Override
    public void warn(String arg0) {
        log(LogLevel.WARN, arg0, null, null);
    }

    @Override
    public void debug(String arg0, Object arg1) {
        log(LogLevel.DEBUG, arg0, new Object[] { arg1 }, null);
    }

    @Override
    public void trace(String arg0, Object arg1, Object arg2) {
        log(LogLevel.TRACE, arg0, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void trace(String arg0, Object... arg1) {
        log(LogLevel.TRACE, arg0, arg1, null);
    }

    @Override
    public void verbose(String arg0, Object arg1) {
        log(LogLevel.TRACE, arg0, new Object[] { arg1 }, null);
    }

}
