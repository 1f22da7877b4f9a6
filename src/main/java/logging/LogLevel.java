/*
 * Each constant carries the priority LogBackend hands to Log.println; TRACE is written at
 * Log.VERBOSE, the lowest.
 */
package logging;

import android.util.Log;

/**
 * Levels of a log event, each with the android.util.Log priority it is written at.
 */
public enum LogLevel {
    TRACE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    public final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
