/*
 * Each method posts the dialog's construction to the main looper and blocks the calling thread on
 * a one-count latch until the dialog is up or a button is pressed. The latch's countDown
 * happens-before await returns, which makes the one-element arrays written on the main thread safe
 * to read afterwards. Calling any of these on the main thread would wait forever, because the
 * posted runnable can only run once that thread is free.
 */
package util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * 憑證作業的對話框: 於主執行緒顯示, 呼叫的工作執行緒等待使用者回應
 */
public class DialogHelper {

    /**
     * 顯示進度對話框, 等待顯示完成後回傳
     */
    public static Dialog showProgressDialog(final Context context) throws InterruptedException {
        // One-element arrays carry results out of the anonymous runnables, whose captured locals
        // must be effectively final.
        final Dialog[] shown = new Dialog[1];
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressDialog dialog = new ProgressDialog(context);
                    dialog.setTitle(PrefsReader.getString(context, "tmc_dialog_title"));
                    dialog.setMessage(PrefsReader.getString(context, "tmc_dialog_progress_message"));
                    dialog.setIndeterminate(true);
                    // Not cancelable, so the dialog stays until it is dismissed through the
                    // returned instance.
                    dialog.setCancelable(false);
                    dialog.show();
                    shown[0] = dialog;
                } finally {
                    // Counting down in finally releases the caller even if building the dialog
                    // throws; the method then returns null.
                    latch.countDown();
                }
            }
        });
        // If the waiting thread is interrupted, InterruptedException is thrown while the dialog
        // may still be shown or about to be.
        latch.await();
        return shown[0];
    }

    /**
     * 顯示確認對話框 (positiveText / 取消), 等待使用者選擇
     *
     * @return 使用者是否按下 positiveText
     */
    public static boolean showConfirm(final Context context, final String positiveText, final String message)
            throws InterruptedException {
        final boolean[] confirmed = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Non-cancelable, so back and outside touches do nothing and only the two
                    // buttons release the latch. Cancel leaves confirmed false.
                    new AlertDialog.Builder(context)
                            .setTitle(PrefsReader.getString(context, "tmc_dialog_title"))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmed[0] = true;
                                    latch.countDown();
                                }
                            })
                            .setNegativeButton(PrefsReader.getString(context, "tmc_dialog_button_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            latch.countDown();
                                        }
                                    })
                            .show();
                } catch (RuntimeException e) {
                    // Releasing the latch before rethrowing keeps the caller from waiting forever;
                    // the exception then surfaces on the main thread and the caller reads false.
                    latch.countDown();
                    throw e;
                }
            }
        });
        latch.await();
        return confirmed[0];
    }

    /**
     * 顯示訊息對話框, 等待使用者按下確定; detail 不為 null 時 message 作為標題
     */
    public static void showMessage(final Context context, final String message, final String detail)
            throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without detail, the stock title from tmc_dialog_title shows and message is
                    // the body.
                    new AlertDialog.Builder(context)
                            .setTitle(detail != null ? message : PrefsReader.getString(context, "tmc_dialog_title"))
                            .setMessage(detail != null ? detail : message)
                            .setCancelable(false)
                            .setPositiveButton(PrefsReader.getString(context, "tmc_dialog_button_ok"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            latch.countDown();
                                        }
                                    })
                            .show();
                } catch (RuntimeException e) {
                    // Same release-then-rethrow as showConfirm, so the caller returns normally
                    // even though no message was seen.
                    latch.countDown();
                    throw e;
                }
            }
        });
        latch.await();
    }
}
