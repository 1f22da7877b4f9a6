/*
 * Loading this class starts one writer thread that runs for the life of the process. The thread
 * takes LogEvents from QUEUE in arrival order and hands each to the backend of the logger that
 * queued it. Every getLogger call builds a new QueuedLogger on that same queue, tagged with the
 * class's simple name.
 */
package logapi;

import android.util.Log;

import logging.LogEvent;
import logging.QueuedLogger;
import logsupport.LogBackend;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands out the one logger of the module: every QueuedLogger puts its events on one shared queue,
 * and a single daemon thread takes them off in order and writes each through its backend.
 */
public class LoggerFactory {

    public static final BlockingQueue<LogEvent> QUEUE = new LinkedBlockingQueue<>();

    static {
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    try {
                        LogEvent event = QUEUE.take();
                        event.getLogger().write(event);
                    } catch (InterruptedException e) {
                        // Interrupting the writer ends it; events queued afterwards are never
                        // written.
                        return;
                    } catch (RuntimeException e) {
                        // A failing write is reported and skipped, so later events still get
                        // written.
                        Log.e("LoggerFactory", "log write failed", e);
                    }
                }
            }
        }, "log-writer");
        writer.setDaemon(true);
        writer.start();
    }

    public static QueuedLogger getLogger(Class<?> clazz) {
        return new QueuedLogger(new LogBackend(clazz.getSimpleName()), QUEUE);
    }
}
