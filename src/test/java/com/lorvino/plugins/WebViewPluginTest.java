/*
 * Runs each WebViewPlugin action as a page would, through Cordova's prompt bridge, and checks its
 * effect on the portal activity. The effects covered are the loader and splash dialogs, logging,
 * the remote WebView and home button, resume handling, dialing, launching other apps, encrypted
 * data storage and error replies. Every test sets up a new portal activity, completes the page
 * load and takes the bridge secret. exec numbers callback ids cb1, cb2 and on within each test,
 * which is why the asserted reply strings name those ids.
 */
package com.lorvino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;
import com.lorvino.rhPortal.RHPortalResources;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.apache.cordova.ExposedJsApi;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.portal.web.SplashScreen;
import ca.SecurePrefs;

/** Each action runs as a page's cordova.exec does: through Cordova's prompt bridge into its PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    /**
     * Kept so the background login test can pause and resume the activity.
     */
    private ActivityController<RHPortal> controller;
    private RHPortal portal;
    private String secret;
    /**
     * Incremented before each exec, so the first action in a test uses cb1.
     */
    private int callbackId;

    @Before
    public void startPortal() {
        controller = Robolectric.buildActivity(RHPortal.class).setup();
        portal = controller.get();
        // The page load callbacks run before any prompt is sent, as when a real page loads before
        // calling the bridge.
        shadowOf((WebView) portal.getCordovaWebView().getView()).performSuccessfulPageLoadClientCallbacks();
        secret = prompt("", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        WebView cordovaView = (WebView) portal.getCordovaWebView().getView();
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(cordovaView).getWebChromeClient().onJsPrompt(cordovaView, "file:///android_asset/www/index.html", message, defaultValue, result);
        return answer[0];
    }

    /** cordova.exec(…, "WebViewPlugin", action, args): returns the messages the page then receives. */
    private String exec(String action, String args) {
        callbackId++;
        // The exec prompt returns whatever replies are already queued. Idling the main looper then
        // runs the work the plugin posted, and a gap_poll collects the replies that work produced.
        String messages = prompt(args, "gap:[" + secret + ",\"WebViewPlugin\",\"" + action + "\",\"cb" + callbackId + "\"]");
        shadowOf(Looper.getMainLooper()).idle();
        return messages + prompt("0", "gap_poll:" + secret);
    }

    private Dialog loaderDialog() {
        // The loader is found by its content rather than its class: it is the shown dialog that
        // holds R.id.textView.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.textView) != null) {
                return dialog;
            }
        }
        return null;
    }

    private View homeButtonLayout() {
        ViewGroup main = portal.findViewById(R.id.rh_main);
        // The home button layout is taken as the last child of rh_main.
        return main.getChildAt(main.getChildCount() - 1);
    }

    @Test
    public void hideSplashAndSpinner() {
        exec("hideRHSplashScreen", "[]");
        // Hiding the splash screen also hides the loader dialog, and no splash dialog may stay
        // showing.
        assertFalse(loaderDialog().isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof SplashScreen.SplashDialog && dialog.isShowing());
        }
        exec("Spinner", "[\"show\",\"Wait\"]");
        assertTrue(loaderDialog().isShowing());
        assertEquals("Wait", ((TextView) loaderDialog().findViewById(R.id.textView)).getText().toString());
        exec("Spinner", "[\"hide\",\"\"]");
        assertFalse(loaderDialog().isShowing());
    }

    @Test
    public void debugModeSwitchesLogging() {
        String tag = "org.apache.cordova.CordovaActivity";
        // Verbose lines for this tag appear only while debug mode is on, so the message sent after
        // switching it off must be absent.
        exec("debugMode", "[true]");
        portal.onMessage("ping", "on");
        exec("debugMode", "[false]");
        portal.onMessage("ping", "off");
        String logs = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs += item.type == Log.VERBOSE ? item.msg : "";
        }
        assertTrue(logs.contains("RHPortal.onMessage(ping,on)"));
        assertFalse(logs.contains("RHPortal.onMessage(ping,off)"));
    }

    @Test
    public void openCloseShowHideRemoteView() {
        WebView remote = portal.getWebView();
        // The second argument is read as a query string: goto sets the goto URL and backMode sets
        // the back mode. Opening also clears the remote history and shows both the view and the
        // home button.
        exec("open", "[\"https://portal.example/q\",\"goto=https://portal.example/home&backMode=1\"]");
        assertEquals("https://portal.example/q", portal.getBaseUrl());
        assertEquals("https://portal.example/home", portal.getGotoUrl());
        assertEquals("1", portal.getBackMode());
        assertTrue(shadowOf(remote).wasClearHistoryCalled());
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals(View.VISIBLE, homeButtonLayout().getVisibility());

        exec("close", "[]");
        // close loads the data string close into the remote view and hides both it and the home
        // button.
        assertEquals("close", shadowOf(remote).getLastLoadData().data);
        assertEquals(View.GONE, remote.getVisibility());
        assertEquals(View.GONE, homeButtonLayout().getVisibility());

        // A second argument that is JSON rather than a query string leaves the goto URL empty.
        exec("open", "[\"https://portal.example/q\",\"{\\\"id\\\":1}\"]");
        assertEquals("", portal.getGotoUrl());
        assertEquals(View.VISIBLE, remote.getVisibility());
        // hide only hides the view, and show brings back both the view and the home button.
        exec("hide", "[]");
        assertEquals(View.GONE, remote.getVisibility());
        exec("show", "[]");
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals(View.VISIBLE, homeButtonLayout().getVisibility());
    }

    @Test
    public void sendToRemoteDoesNothingAndPassUrlSucceeds() {
        // sendToRemote sends no reply at all, so the joined messages are empty. passURL, sent
        // second, answers OK on cb2.
        assertEquals("", exec("sendToRemote", "[\"x\"]"));
        assertTrue(exec("passURL", "[\"https://portal.example\"]").contains("S01 cb2 sOK"));
    }

    @Test
    public void backgroundLoginThenResumeSendsBGLogin() {
        WebView cordovaView = (WebView) portal.getCordovaWebView().getView();
        // With background login on, a pause and resume evaluates the BGLogin call in the Cordova
        // view.
        exec("backgroundLogin", "[\"true\"]");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:NativeActionReceiver({action:\"BGLogin\",data:{}})", shadowOf(cordovaView).getLastEvaluatedJavascript());

        // After background login is switched off, even twice, resume must evaluate no new script.
        exec("backgroundLogin", "[\"false\"]");
        exec("backgroundLogin", "[\"false\"]");
        String before = shadowOf(cordovaView).getLastEvaluatedJavascript();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(cordovaView).getLastEvaluatedJavascript());
    }

    @Test
    public void callCustomerServiceDialsNumber() {
        exec("callCustomerService", "[\"0800123456\"]");
        Intent call = shadowOf(portal).getNextStartedActivity();
        // The number is dialed with ACTION_CALL and a tel URI built from the argument.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0800123456"), call.getData());
    }

    @Test
    public void triggerAppLaunchesInstalledAppOrOpensStore() throws Exception {
        // With checkActivities on, starting an activity fails unless something resolves the
        // intent, so the store URL needs the browser registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The second argument is the confirm message and the third becomes the APSOURCE extra. The
        // fourth and fifth name the app to launch, and the sixth is the store URL.
        String args = "[\"Bank\",\"Switch?\",\"RH\",\"com.other.bank\",\"com.other.bank.Main\",\"https://store.example/bank\"]";
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/bank"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(portal.getPackageManager()).addResolveInfoForIntent(store, browser);

        // While nothing resolves the bank's activity, confirming opens the store URL instead.
        exec("triggerAPP", args);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getData(), shadowOf(portal).getNextStartedActivity().getData());

        // Once the bank's activity resolves, the same confirm launches it, with APSOURCE set to
        // the third argument.
        Intent bank = new Intent(Intent.ACTION_MAIN).setClassName("com.other.bank", "com.other.bank.Main");
        shadowOf(portal.getPackageManager()).addResolveInfoForIntent(bank, browser);
        exec("triggerAPP", args);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(portal).getNextStartedActivity();
        assertEquals("com.other.bank.Main", launch.getComponent().getClassName());
        assertEquals("RH", launch.getStringExtra("APSOURCE"));

        // the page's cordova.exec through WebView's JavaBridge thread: the dialog still shows on the UI thread
        ExposedJsApi bridge = (ExposedJsApi) shadowOf((WebView) portal.getCordovaWebView().getView()).getJavascriptInterface("_cordovaNative");
        Thread javaBridge = new Thread(() -> {
            try {
                // The secret string is parsed into the integer the native bridge's exec takes.
                bridge.exec(Integer.parseInt(secret), "WebViewPlugin", "triggerAPP", "cb9", args.replace("Switch?", "Switch again?"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Switch again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dataActionsKeepLoginIdAndCertKeysEncrypted() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=RH Portal");
        // The package is given a signature built from a fresh self-signed certificate before any
        // data action runs.
        byte[] signingCert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        shadowOf(portal.getPackageManager()).getInternalMutablePackageInfo(portal.getPackageName()).signatures = new Signature[]{new Signature(signingCert)};

        // loginId keeps its plain key name in ML_NativeSharedPreferences, but the stored value is
        // not the plain text. READ_DATA still returns the plain value.
        assertTrue(exec("WRITE_DATA", "[\"loginId\",\"A123456789\"]").contains("S01 cb1 sOK"));
        SharedPreferences nativePrefs = portal.getSharedPreferences("ML_NativeSharedPreferences", 0);
        String stored = nativePrefs.getString("loginId", null);
        assertFalse(stored.isEmpty());
        assertNotEquals("A123456789", stored);
        assertTrue(exec("READ_DATA", "[\"loginId\"]").contains("S01 cb2 sA123456789"));

        // user_Cert goes instead to a preferences file whose name and key are both
        // SecurePrefs.encrypt of the key name, and it holds the plain value there. This write uses
        // cb3 even though its reply is not checked, so the next read is cb4.
        exec("WRITE_DATA", "[\"user_Cert\",\"cert-data\"]");
        String encryptedKey = new SecurePrefs(portal).encrypt("user_Cert");
        assertEquals("cert-data", portal.getSharedPreferences(encryptedKey, 0).getString(encryptedKey, null));
        assertFalse(nativePrefs.contains("user_Cert"));
        assertTrue(exec("READ_DATA", "[\"user_Cert\"]").contains("S01 cb4 scert-data"));
        assertTrue(exec("REMOVE_DATA", "[\"user_Cert\"]").contains("S01 cb5 sOK"));
        // After REMOVE_DATA, the read still succeeds but its value is empty, and the stored entry
        // is gone.
        assertTrue(exec("READ_DATA", "[\"user_Cert\"]").contains("S01 cb6 s"));
        assertNull(portal.getSharedPreferences(encryptedKey, 0).getString(encryptedKey, null));
    }

    @Test
    public void unknownActionMissingArgumentAndPortalNotStarted() throws Exception {
        // An unknown action fails with F07 and shows a toast. A Spinner call missing its second
        // argument fails with F08.
        assertTrue(exec("fly", "[]").contains("F07 cb1 sInvalid action"));
        assertEquals("unKnown Action receive from local WebView", ShadowToast.getTextOfLatestToast());
        assertTrue(exec("Spinner", "[\"show\"]").contains("F08 cb2 sJSON error"));

        // Setting the static weak reference to null makes the plugin act as if no portal started,
        // and the show action reports this with F09.
        Field portalRef = RHPortalResources.class.getDeclaredField("portalRef");
        portalRef.setAccessible(true);
        portalRef.set(null, new WeakReference<RHPortal>(null));
        assertTrue(exec("show", "[]").contains("F09 cb3 sRHPortalResources\u4e0d\u662f\u7531RHPortal"));
    }

    @Test
    public void caActionsReachCaSignService() {
        // twcaSignature with a request that lacks the other fields fails with an F09 reply whose
        // JSON code is 9999. startCAOperation answers OK at once, even for a URL that is not
        // valid.
        String answer = exec("twcaSignature", "[\"{\\\"seqno\\\":\\\"7\\\"}\"]");
        assertTrue(answer, answer.contains("F09 cb1 {") && answer.contains("\"code\":\"9999\""));
        assertTrue(exec("startCAOperation", "[\"auth\",\"user\",false,\"not a url\",\"vendor\"]").contains("S01 cb2 sOK"));
    }
}
