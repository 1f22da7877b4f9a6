/*
 * Runs the app under Robolectric the way a launcher tap would, with the gateway server running. It
 * prints the view tree of rh_main and the text of each showing dialog. The gateway is stopped in
 * finally even if launching fails.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gateway.TmcGatewayServer;

/**
 * The README's start command: launches RHPortal as the launcher intent would, with the gateway stand-in up,
 * and prints what the screen then shows. Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalStart {

    @Test
    public void start() throws Exception {
        TmcGatewayServer gateway = new TmcGatewayServer("portal-start");
        System.out.println("gateway stand-in: " + gateway.start(0));
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launcher intent resolved from the manifest, printed so a null result is visible.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher intent: " + launcher);
            // setup() drives the activity through create, start and resume.
            RHPortal portal = Robolectric.buildActivity(RHPortal.class, launcher).setup().get();
            // Runs tasks posted to the main looper during startup, so the printout shows the
            // screen after them.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen of " + portal.getClass().getName() + ":");
            print((ViewGroup) portal.findViewById(R.id.rh_main), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    // Dialogs without a textView child print only their class name.
                    TextView text = dialog.findViewById(R.id.textView);
                    System.out.println("  dialog showing: " + dialog.getClass().getSimpleName()
                            + (text != null ? " \"" + text.getText() + "\"" : ""));
                }
            }
        } finally {
            gateway.stop();
        }
    }

    private static void print(View view, String indent) {
        // Visibility is the view's own flag: a visible child inside a hidden parent still prints
        // (visible).
        System.out.println(indent + view.getClass().getName()
                + (view.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first, two more spaces per level of nesting.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
