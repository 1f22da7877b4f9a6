package logging;

import logsupport.LogBackend;

/**
 * A mutable holder filled in by QueuedLogger before it is queued. No field is set after queuing in
 * this code, so readers see the values from the time of the call.
 */
public class LogEvent implements LogRecord {
    long timestamp;
    LogLevel level;
    String loggerName;
    String threadName;
    String message;
    Object[] args;
    Throwable throwable;

    /**
     * Set together with loggerName from the same backend by QueuedLogger.
     */
    LogBackend logger;

    public LogBackend getLogger() {
        return logger;
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @param args the args to set
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(LogLevel level) {
        this.level = level;
    }

    /**
     * @param logger the logger to set
     */
    public void setLogger(LogBackend logger) {
        this.logger = logger;
    }

    /**
     * @param loggerName the loggerName to set
     */
    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param threadName the threadName to set
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * @param throwable the throwable to set
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
