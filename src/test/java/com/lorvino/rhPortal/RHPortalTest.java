/*
 * Robolectric tests that start the RHPortal activity from the app's launch intent and check what
 * it shows and how it reacts. Before each test, launch builds and sets up the activity, keeps its
 * remote WebView, fires successful page-load callbacks on the Cordova WebView and idles the main
 * looper so posted work has run. The tests then call the WebView clients, key events, content
 * notifications and activity results directly. They check dialogs, toasts, loaded URLs and view
 * visibility through Robolectric shadows. The static helpers find the loader dialog, the latest
 * alert text and the home button that these checks read.
 */
package com.lorvino.rhPortal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvino.local.R;

import java.lang.reflect.Field;
import java.time.Duration;

import libcore.net.NetworkSecurityPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.portal.web.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class RHPortalTest {

    /**
     * Kept so a test can move the activity through its lifecycle, as the screenshot test does with
     * pause.
     */
    private ActivityController<RHPortal> controller;
    private RHPortal portal;
    /**
     * The portal's own WebView for remote pages, separate from the Cordova WebView that shows the
     * local asset page.
     */
    private WebView remote;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the app's own launcher intent so the activity is started with the same intent as a
        // normal launch.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(RHPortal.class, launcher).setup();
        portal = controller.get();
        remote = portal.getWebView();
        // Robolectric loads no pages, so the Cordova view's success callbacks are fired by hand to
        // let the portal react to its local page having loaded.
        shadowOf((WebView) portal.getCordovaWebView().getView()).performSuccessfulPageLoadClientCallbacks();
        // Runs tasks the setup and the callbacks posted to the main looper, so each test starts
        // with them done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The loader is the shown dialog that contains R.id.textView; this returns the first such
     * dialog, or null when none was shown.
     */
    static Dialog loaderDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.textView) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Reads the most recently shown AlertDialog, so each check refers to the alert raised by the
     * step just before it.
     */
    static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Depth-first search that returns the first ImageButton in child order, or null when none is
     * found.
     */
    static ImageButton homeButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton) {
                return (ImageButton) child;
            }
            // A WebView is also a ViewGroup, so its subtree is skipped; a matching child group is
            // searched once to test and again to return the button.
            if (child instanceof ViewGroup && !(child instanceof WebView) && homeButton((ViewGroup) child) != null) {
                return homeButton((ViewGroup) child);
            }
        }
        return null;
    }

    /**
     * At start, rh_main holds both the Cordova view, which has loaded the local index page, and
     * the hidden remote view. The loader shows the system-init text and a splash dialog is
     * showing.
     */
    @Test
    public void startShowsSplashSysInitDialogCordovaPageRemoteViewAndHomeButton() {
        ViewGroup main = portal.findViewById(R.id.rh_main);
        View cordovaView = portal.getCordovaWebView().getView();
        assertSame(main, cordovaView.getParent());
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) cordovaView).getLastLoadedUrl());
        assertSame(main, remote.getParent());
        assertEquals(View.GONE, remote.getVisibility());
        assertNotNull(homeButton(main));
        Dialog loader = loaderDialog();
        assertTrue(loader.isShowing());
        assertEquals(portal.getString(R.string.pdSysInit), ((TextView) loader.findViewById(R.id.textView)).getText().toString());
        boolean splashShowing = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Ors over every shown dialog, so the check passes when any one of them is a showing
            // SplashDialog.
            splashShowing |= dialog instanceof SplashScreen.SplashDialog && dialog.isShowing();
        }
        assertTrue(splashShowing);
    }

    /**
     * With cleartext refused, a newly built activity shows the root warning, and its negative
     * button finishes the activity.
     */
    @Test
    public void rootCheckWhenCleartextIsNotPermittedWarnsAndFinishes() {
        // the machines this runs on have su on the path, as a rooted device has
        NetworkSecurityPolicy permissive = NetworkSecurityPolicy.getInstance();
        // The policy instance is process-wide, so the refusing policy is installed only inside
        // try, and the one saved above is put back in finally.
        NetworkSecurityPolicy.setInstance(new NetworkSecurityPolicy() {
            public boolean isCleartextTrafficPermitted() { return false; }
            public boolean isCleartextTrafficPermitted(String host) { return false; }
            public boolean isCertificateTransparencyVerificationRequired(String host) { return false; }
        });
        try {
            // Built without the launcher intent, unlike the activity in launch.
            RHPortal rooted = Robolectric.buildActivity(RHPortal.class).setup().get();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(rooted.getString(R.string.root_warning_message), latestAlertMessage());
            warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rooted.isFinishing());
        } finally {
            NetworkSecurityPolicy.setInstance(permissive);
        }
    }

    /**
     * The back key raises the exit alert. After the positive button the activity is not yet
     * finishing; it finishes only once the main looper's clock has advanced 200 ms.
     */
    @Test
    public void backKeyAsksToExitAndYesFinishes() {
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.alertExit), latestAlertMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(portal.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(portal.isFinishing());
    }

    /**
     * Two notifications for image path 7 give one toast and a different path, 8, gives a second,
     * so the count is 2. After pause, a new path gives no toast.
     */
    @Test
    public void screenshotToastOncePerImagePathWhileInFront() {
        Uri first = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        portal.getContentResolver().notifyChange(first, null);
        portal.getContentResolver().notifyChange(first, null);
        portal.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "8"), null);
        // The content observer may be called on a looper other than the main one, so every looper
        // is drained.
        idleAllLoopers();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(portal.getString(R.string.screenshot_msg), ShadowToast.getTextOfLatestToast());
        controller.pause();
        portal.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9"), null);
        idleAllLoopers();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void fileChooserResultReachesPageCallback() {
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        WebChromeClient chrome = shadowOf(remote).getWebChromeClient();
        Uri a = Uri.parse("content://media/external/images/media/1");
        Uri b = Uri.parse("content://media/external/images/media/2");

        assertTrue(chrome.onShowFileChooser(remote, callback, null));
        Intent chooser = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent several = new Intent();
        // Several picks arrive as ClipData items, and both URIs, a then b, must come back.
        several.setClipData(new ClipData("images", new String[]{"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(portal).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, received.get(0));

        chrome.onShowFileChooser(remote, callback, null);
        chooser = shadowOf(portal).getNextStartedActivityForResult().intent;
        // A single pick arrives as the intent's data and gives a one-element array.
        shadowOf(portal).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[]{b}, received.get(1));
    }

    /**
     * Drives the remote WebViewClient and checks the loader, the alerts, the error page, the goto
     * URL and the network handling.
     */
    @Test
    public void remotePageEventsDriveProgressDialogsAndErrorPage() {
        WebViewClient client = shadowOf(remote).getWebViewClient();
        // A page start shows the loader with the loading text at 0%.
        client.onPageStarted(remote, "https://portal.example/page", null);
        assertEquals(portal.getString(R.string.pdLoading) + "0%", ((TextView) loaderDialog().findViewById(R.id.textView)).getText().toString());
        client.onPageFinished(remote, "https://portal.example/page");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertFalse(loaderDialog().isShowing());
        // Once the page finishes, the remote view becomes visible, the loader is hidden and a URL
        // containing rhportalready is loaded into the page.
        assertTrue(shadowOf(remote).getLastLoadedUrl().contains("rhportalready"));

        // A redirect path ending in 300 raises the connect-fail alert.
        client.onPageStarted(remote, "https://portal.example/ui/view/redirect/300", null);
        assertEquals(portal.getString(R.string.alertConnectFail), latestAlertMessage());
        // A redirect path ending in 310 raises the relogin alert on any host, and after idling,
        // the Cordova page is sent script containing RELOGIN.
        client.onPageStarted(remote, "https://staging.portal.example/ui/view/redirect/310", null);
        assertEquals(portal.getString(R.string.alertRelogin), latestAlertMessage());
        shadowOf(Looper.getMainLooper()).idle();
        WebView cordovaView = (WebView) portal.getCordovaWebView().getView();
        assertTrue(shadowOf(cordovaView).getLastEvaluatedJavascript().contains("RELOGIN"));
        // A data URL start is taken as a failed load.
        client.onPageStarted(remote, "data:text/html,error", null);
        assertEquals(portal.getString(R.string.alertLoadFail), latestAlertMessage());

        // A receive error loads the data "error", keeps the failing URL as the goto URL and hides
        // the remote view.
        client.onReceivedError(remote, WebViewClient.ERROR_CONNECT, "fail", "https://portal.example/ui/view/redirect/300");
        assertEquals("error", shadowOf(remote).getLastLoadData().data);
        assertEquals("https://portal.example/ui/view/redirect/300", portal.getGotoUrl());
        assertEquals(View.GONE, remote.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back for the last page start.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a page start raises the not-online alert and pauses the remote
        // view; with the network back, the view resumes and back press is enabled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onPageStarted(remote, "https://portal.example/page", null);
        assertEquals(portal.getString(R.string.alertNotOnLine), latestAlertMessage());
        assertTrue(shadowOf(remote).wasOnPauseCalled());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        client.onPageStarted(remote, "https://portal.example/page", null);
        assertTrue(shadowOf(remote).wasOnResumeCalled());
        assertTrue(portal.isBackPressEnabled());
    }

    /**
     * The home button's action depends on backMode in the loadContent query string.
     */
    @Test
    public void homeButtonByBackModeIcon() {
        ImageButton home = homeButton((ViewGroup) portal.findViewById(R.id.rh_main));
        WebViewClient client = shadowOf(remote).getWebViewClient();

        // backMode=0: after any page, home loads the goto URL.
        portal.loadContent(true, "https://portal.example/query", "goto=https://portal.example/home&backMode=0");
        client.onPageFinished(remote, "https://portal.example/detail");
        home.performClick();
        assertEquals("https://portal.example/home", shadowOf(remote).getLastLoadedUrl());

        portal.loadContent(true, "https://portal.example/query", "goto=https://portal.example/home&backMode=1");
        shadowOf(remote).pushEntryToHistory("https://portal.example/login");
        // The last history entry has a doubled slash, yet with backMode=1 it still counts as the
        // home page. Home then loads a blank base64 page, clears history, hides the view and
        // disables back press.
        shadowOf(remote).pushEntryToHistory("https://portal.example//home");
        client.onPageFinished(remote, "https://portal.example/home");
        assertEquals(View.VISIBLE, remote.getVisibility());
        home.performClick();
        assertEquals("base64", shadowOf(remote).getLastLoadData().encoding);
        assertEquals("<html><body></body></html>", new String(Base64.decode(shadowOf(remote).getLastLoadData().data, Base64.DEFAULT)));
        assertTrue(shadowOf(remote).wasClearHistoryCalled());
        assertEquals(View.GONE, remote.getVisibility());
        assertFalse(portal.isBackPressEnabled());

        // a history entry without a URL is not the home page: the back-index icon reloads the goto page
        portal.loadContent(true, "https://portal.example/query", "goto=https://portal.example/start&backMode=1");
        shadowOf(remote).pushEntryToHistory("https://portal.example/login");
        shadowOf(remote).pushEntryToHistory(null);
        client.onPageFinished(remote, "https://portal.example/start");
        home.performClick();
        assertEquals("https://portal.example/start", shadowOf(remote).getLastLoadedUrl());
    }

    /**
     * A progress of 100 injects script defining window.MLNative_API. Prompts whose text is JSON
     * with method and args are answered with JSON carrying a code.
     */
    @Test
    public void pageCallsReachPortalThroughMLNativeApi() throws Exception {
        WebChromeClient chrome = shadowOf(remote).getWebChromeClient();
        chrome.onProgressChanged(remote, 100);
        assertTrue(shadowOf(remote).getLastLoadedUrl().contains("window.MLNative_API=b"));
        // setLaunchParam and setKeepAlive answer 200 and set the private fields launchParam and
        // keepAlive, which are read back by reflection.
        assertEquals(200, new JSONObject(prompt(chrome, "{\"method\":\"setLaunchParam\",\"args\":[\"p\"]}")).getInt("code"));
        assertEquals(200, new JSONObject(prompt(chrome, "{\"method\":\"setKeepAlive\",\"args\":[true]}")).getInt("code"));
        assertEquals("p", field("launchParam"));
        assertEquals(true, field("keepAlive"));
        // exit answers 500.
        assertEquals(500, new JSONObject(prompt(chrome, "{\"method\":\"exit\",\"args\":[]}")).getInt("code"));
    }

    /**
     * Reads a private RHPortal field by reflection, for state that has no getter.
     */
    private Object field(String name) throws Exception {
        Field field = RHPortal.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(portal);
    }

    private String prompt(WebChromeClient chrome, String message) {
        final String[] answer = new String[1];
        // The lambda stores the confirmed string in a one-slot array because a lambda cannot
        // assign a local variable.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        // The default value passed is MLNative_API. The answer is read right after onJsPrompt
        // returns, so it is null unless the result was confirmed during the call.
        assertTrue(chrome.onJsPrompt(remote, "https://portal.example/page", message, "MLNative_API", result));
        return answer[0];
    }
}
