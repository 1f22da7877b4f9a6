/*
 * init must run before execute is called on the main thread, which reads appContext to start the
 * service.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welnotix.cert.util.ExecutorService;

/**
 * 憑證作業的執行: 由主執行緒交付的工作排入 ExecutorService (IntentService) 執行;
 * 由工作執行緒交付的結果 (回呼、簽章請求) 交回主執行緒執行
 */
public class TaskExecutor {

    public static Context appContext;

    public static synchronized void init(Context context) {
        // Keeps the application context, not the one passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * 於主執行緒執行
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void execute(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, the task itself is posted to run on the main thread, not queued
            // to the service.
            post(task);
            return;
        }
        ExecutorService.enqueue(task);
        appContext.startService(new Intent(appContext, ExecutorService.class));
    }
}
