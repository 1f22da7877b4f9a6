/*
 * Stands in for both the result callback and the Android scheduler, so a certificate task can run
 * to completion inside a Robolectric test. onResult records the code, message and map, then sets
 * done last. await polls until its condition holds and keeps the app moving between checks. The
 * gateway server is a lazily started static that every test in the JVM shares.
 */
package cert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.welnotix.cert.util.ExecutorService;

import gateway.TmcGatewayServer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs certificate tasks the way the app does: intents started for ExecutorService are handled
 * on one worker thread (as IntentService does), the main looper runs the posted work, and each
 * dialog is answered like a user (the queued answers for confirm dialogs, else OK).
 */
public class CertTaskDriver implements ResultCallback {

    public static final String MAC_KEY = "agent-mac-key";

    /**
     * Static, so every test class reuses one server, and users are told apart only by uid.
     */
    public static TmcGatewayServer gateway;

    /**
     * Answers are used in order, one per answered dialog. Once the queue is empty, every dialog
     * gets the positive button.
     */
    public final ArrayDeque<Boolean> answers = new ArrayDeque<>();
    /**
     * Volatile because onResult can run on the worker thread while await polls on the test thread.
     */
    public volatile boolean done;
    public volatile String code;
    public volatile String message;
    public volatile Map<String, String> data;
    /**
     * Only the test thread changes this count, inside await, so it is not volatile.
     */
    public int dialogs;

    public static synchronized TmcGatewayServer gateway() throws Exception {
        if (gateway == null) {
            gateway = new TmcGatewayServer(MAC_KEY);
            // Port 0 asks the system for any free port.
            gateway.start(0);
        }
        return gateway;
    }

    public CertTaskDriver answer(Boolean... confirm) {
        answers.addAll(Arrays.asList(confirm));
        return this;
    }

    @Override
    public void onResult(String errCode, String errMsg, Map<String, String> map) {
        code = errCode;
        message = errMsg;
        data = map;
        done = true;
    }

    public CertTaskDriver await() throws Exception {
        return await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return done;
            }
        });
    }

    /** Drives the task until finished says so. */
    public CertTaskDriver await(BooleanSupplier finished) throws Exception {
        java.util.concurrent.ExecutorService worker = Executors.newSingleThreadExecutor();
        ExecutorService service = null;
        AlertDialog answered = null;
        // Two minutes bound the whole loop, so a stuck task fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 120000;
        try {
            while (!finished.getAsBoolean()) {
                assertTrue("no result in time", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    // One service instance is created on first need and reused for every later
                    // intent.
                    if (service == null) {
                        service = Robolectric.buildService(ExecutorService.class).create().get();
                    }
                    final ExecutorService started = service;
                    final Intent startedIntent = intent;
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            started.onHandleIntent(startedIntent);
                        }
                    });
                }
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // answered keeps a dialog that is still showing from being clicked twice. Progress
                // dialogs are never answered.
                if (dialog != null && dialog != answered && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                    answered = dialog;
                    dialogs++;
                    // An empty queue means OK. For example, answer(false) declines the first
                    // confirm, and every later dialog gets OK.
                    boolean yes = answers.isEmpty() || answers.poll();
                    dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                Thread.sleep(5);
            }
        } finally {
            // Waiting for the worker lets a running onHandleIntent finish before await returns.
            worker.shutdown();
            worker.awaitTermination(60, TimeUnit.SECONDS);
        }
        return this;
    }
}
