/*
 * Wraps a transparent, non-cancelable loading dialog showing one line of text, placed at the
 * bottom or center of the screen. show posts its work to the UI thread, while message updates and
 * dismissal are exposed as runnables that act only while the dialog is showing. The Handler
 * belongs to the thread that builds the object, so dismissDelayed dismisses on that thread's
 * looper.
 */
package ca;

import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;
import com.lorvino.rhPortal.RHPortalResources;

public class LoaderDialog
{
    private Dialog dialog;
    private TextView messageView;
    /**
     * Pending text for updateRunnable; setMessage stores it without touching the view.
     */
    private String message;
    private RHPortal portal;
    private Handler handler;

    /**
     * Posting this redraws the stored message; it does nothing once the dialog is hidden, so late
     * updates are dropped.
     */
    private Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (dialog != null && dialog.isShowing())
            {
                setMessageText(LoaderDialog.this.message);
            }
        }
    };

    /**
     * Shared by dismiss, dismissDelayed and getDismissTask; it does nothing when the dialog is not
     * showing, so dismissing twice has no extra effect.
     */
    private Runnable dismissRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    };

    private boolean bottom;

    public LoaderDialog()
    {
        // new Handler() uses the constructing thread's Looper, so the object must be built on a
        // thread that has one.
        this.handler = new Handler();
        setupDialog();
    }

    private void setupDialog()
    {
        this.portal = RHPortalResources.getPortal();
        LinearLayout innerLayout = new LinearLayout(this.portal);
        this.dialog = new Dialog(innerLayout.getContext(), R.style.TransparentDialog);
        this.dialog.setContentView(R.layout.loader);
        this.messageView = this.dialog.findViewById(R.id.textView);
    }

    public void show(final boolean bottom, final String message)
    {
        // The posted runnable reads this field rather than the parameter, so a second show call
        // made before the first one runs decides the position for both.
        this.bottom = bottom;

        final Dialog dialog = this.dialog;
        Runnable showRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // loading方塊依設定顯示在螢幕下方或中央
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                if (LoaderDialog.this.bottom)
                {
                    wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // Offsets the box 20 pixels up from the bottom edge.
                    wmlp.y = 20; // y座標
                }
                else
                {
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.y = 0;
                }
                setMessageText(message);
                dialog.setCancelable(false);
                dialog.show();
            }
        };
        portal.runOnUiThread(showRunnable);
    }

    private void setMessageText(String text)
    {
        messageView.setText(text);
    }

    public void dismissDelayed()
    {
        // Delay in milliseconds before the dismissal runs.
        final int loaderDelay = 300;
        this.handler.postDelayed(dismissRunnable, loaderDelay);
    }

    public void dismiss()
    {
        portal.runOnUiThread(dismissRunnable);
    }

    public Runnable getDismissTask()
    {
        return dismissRunnable;
    }

    public Runnable getUpdateRunnable()
    {
        return updateRunnable;
    }

    public void setMessage(String string)
    {
        this.message = string;
    }

}
