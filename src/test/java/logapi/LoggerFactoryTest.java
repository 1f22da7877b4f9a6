/*
 * Logs once through four of the module's loggers, then polls Robolectric's ShadowLog until each
 * tag has an entry with the expected priority and message prefix. Polling is needed because an
 * entry may appear after the log call has returned.
 */
package logapi;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import cert.CertManager;
import cert2.CertTask;
import cert2.DeviceConfig;
import app.certstore.CertDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Every logger name the module uses writes through the one queued logger to android.util.Log,
 * with the placeholders filled and the cause's stack trace appended.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerFactoryTest {

    @Test
    public void everyLoggerNameWritesToAndroidLog() throws InterruptedException {
        // Each logger's name becomes its Log tag. For example, "[{}] {}" with 5205 and unreachable
        // gives "[5205] unreachable" under CertManager at WARN.
        CertManager.LOG.warn("[{}] {}", "5205", "unreachable");
        CertTask.getLogger().verbose("state: {}", "ACTIVE");
        DeviceConfig.log.error("error loading resources", new IllegalStateException("no settings"));
        CertDatabase.getLogger().info("queryCert: {}, {}, {}", "id", "ANDROID", "0A");

        awaitLog("CertManager", Log.WARN, "[5205] unreachable");
        awaitLog("CertTask", Log.VERBOSE, "state: ACTIVE");
        awaitLog("DeviceConfig", Log.ERROR, "error loading resources\njava.lang.IllegalStateException: no settings");
        awaitLog("CertDatabase", Log.INFO, "queryCert: id, ANDROID, 0A");
    }

    /**
     * Retries up to 200 times with 10 ms sleeps, about two seconds. seen is cleared on each pass,
     * so the failure message lists only the last snapshot of that tag.
     */
    static void awaitLog(String tag, int priority, String start) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            seen.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.type == priority && item.msg.startsWith(start)) {
                    return;
                }
                seen.add(item.type + " " + item.msg);
            }
            Thread.sleep(10);
        }
        assertTrue(tag + " did not log '" + start + "', saw " + seen, false);
    }
}
