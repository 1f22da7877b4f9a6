/*
 * Shows a non-cancellable, translucent, full-screen dialog that holds a splash image for the given
 * activity. The constructor builds the dialog and its layout once. showSplash and dismissSplash
 * only toggle that dialog, each checking the current showing state so repeated calls do nothing.
 */
package app.portal.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvino.local.R;

public class SplashScreen {

    private SplashDialog dialog;
    private Activity activity;

    public SplashScreen(Activity activity) {
        this.activity = activity;
        dialog = new SplashDialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
        // Back press and outside touches cannot close the splash; only dismissSplash removes it.
        dialog.setCancelable(false);

        FrameLayout layout = new FrameLayout(this.activity);
        ImageView imageView = new ImageView(this.activity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // The image is set as a background, so the drawable is stretched to the view's full
        // bounds.
        imageView.setBackgroundResource(R.drawable.splash);

        layout.addView(imageView);
        // The match-parent size and the bottom-centre gravity are applied to the dialog window
        // itself by setContentViewWithGravity.
        dialog.setContentViewWithGravity(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    }

    public void dismissSplash() {
        // Checking isShowing first makes repeated dismiss calls harmless; showSplash guards the
        // same way against a second show.
        if (this.dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public void showSplash() {
        if (this.dialog != null && !dialog.isShowing()) {
            this.dialog.show();
        }
    }

    public boolean isSplashShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    public class SplashDialog extends Dialog {

        private View contentView;

        /**
         * Creates a dialog window that uses the given theme.
         *
         * @param context The context in which the dialog should run.
         * @param theme   A style resource describing the theme to use for the window.
         */
        public SplashDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Set the content view to the specified layout with specified gravity.
         */
        public void setContentViewWithGravity(View view, FrameLayout.LayoutParams params, int gravity) {
            // The view's margins become the window's x and y offsets, and its size becomes the
            // window's size.
            super.setContentView(view, params);
            this.contentView = this.getWindow().getDecorView();

            WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
            windowParams.gravity = gravity;
            windowParams.x = params.leftMargin;
            windowParams.y = params.topMargin;
            windowParams.width = params.width;
            windowParams.height = params.height;
            this.getWindow().setAttributes(windowParams);

            // Margins are zeroed after being copied to the window. For example, leftMargin 10 and
            // topMargin 20 move the window by 10 and 20, and the view itself keeps no margin.
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        }
    }
}
