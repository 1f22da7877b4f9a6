/*
 * Formats one record at a time and prints it under the logger name at the priority of the record's
 * level.
 */
package logsupport;

import android.util.Log;

import logging.LogRecord;

/**
 * Writes log records to android.util.Log under the logger's name as tag, with the "{}"
 * placeholders filled from the record's arguments and the throwable's stack trace appended.
 */
public class LogBackend {

    public String name;

    public LogBackend(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void write(LogRecord record) {
        StringBuilder text = new StringBuilder();
        // A null message prints as the text null.
        String message = String.valueOf(record.getMessage());
        Object[] args = record.getArgs();
        int start = 0;
        int argIndex = 0;
        int at;
        // Placeholders are filled left to right until either runs out: "a {} b {}" with args [x]
        // gives "a x b {}". Surplus args are dropped, and null args skip filling.
        while (args != null && argIndex < args.length && (at = message.indexOf("{}", start)) >= 0) {
            text.append(message, start, at).append(args[argIndex++]);
            start = at + 2;
        }
        text.append(message.substring(start));
        if (record.getThrowable() != null) {
            text.append('\n').append(Log.getStackTraceString(record.getThrowable()));
        }
        Log.println(record.getLevel().priority, name, text.toString());
    }
}
