/*
 * Exposes native portal features to JavaScript through Cordova. pluginInitialize fills
 * actionHandlers with one handler per action name. execute looks up the incoming action string and
 * gives that handler the argument array and callback context. Most handlers read their arguments
 * on the calling thread, so a missing or mistyped argument throws JSONException out of execute
 * before any work starts. They then post the view or activity work to the portal activity with
 * runOnUiThread. All handlers share the portal and secure preferences obtained from
 * RHPortalResources, and JavaScript gets a reply only where a handler calls success or error.
 */
package com.lorvino.plugins;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.portal.web.PortalWebViewClient;
import ca.Logger;
import ca.SecurePrefs;
import com.lorvino.rhPortal.RHPortalResources;

public class WebViewPlugin extends CordovaPlugin {
    /**
     * Log entries from this plugin are tagged with PortalWebViewClient's class name rather than
     * this class's.
     */
    private static final String logTag = PortalWebViewClient.class.getName();

    /**
     * Action names must match the action string passed to exec exactly, including case, so
     * READ_DATA and triggerAPP have to keep their casing.
     */
    private final String hideRHSplashScreenAction = "hideRHSplashScreen";
    private final String debugModeAction = "debugMode";
    private final String spinnerAction = "Spinner";
    private final String openAction = "open";
    private final String closeAction = "close";
    private final String showAction = "show";
    private final String hideAction = "hide";
    private final String sendToRemoteAction = "sendToRemote";
    private final String backgroundLoginAction = "backgroundLogin";
    private final String callCustomerServiceAction = "callCustomerService";
    private final String triggerAppAction = "triggerAPP";

    private final String readDataAction = "READ_DATA";
    private final String writeDataAction = "WRITE_DATA";
    private final String removeDataAction = "REMOVE_DATA";

    private final String passUrlAction = "passURL";

    private final String startCaOperationAction = "startCAOperation";
    private final String twcaSignatureAction = "twcaSignature";

    /**
     * Only values stored under this exact key are encrypted on write and decrypted on read; every
     * other key is stored and returned as given.
     */
    private final String loginIdKey = "loginId";

    /**
     * Filled once in pluginInitialize, keyed by action name; putting the same name twice keeps
     * only the later handler.
     */
    Map<String, ActionHandler> actionHandlers = new HashMap<>();

    /**
     * The toast is posted to the UI thread because execute is not called on it.
     */
    private void showUnknownActionToast() {
        RHPortalResources.getPortal().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RHPortalResources.getAppContext(), "unKnown Action receive from local WebView", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true as soon as a handler is found and called, even though most handlers finish
     * later on the UI thread. Returning false for an unregistered name makes Cordova report an
     * invalid action, after the toast has been queued.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        ActionHandler handler = actionHandlers.get(action);
        if (handler != null) {
            handler.handle(args, callbackContext);
        } else {
            showUnknownActionToast();
            return false;
        }

        return true;
    }

    /**
     * Cordova calls this before any execute, so every action is registered before the first
     * lookup; the base class setup runs last via super.
     */
    @Override
    protected void pluginInitialize() {

        actionHandlers.put(hideRHSplashScreenAction, new ActionHandler(){
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears both the spinner and the splash screen in one UI-thread pass,
                        // dismissing the progress dialog first.
                        RHPortalResources.getPortal().getProgressDialog().dismiss();

                        RHPortalResources.getPortal().hideSplashScreen();
                    }
                });
            }
        });

        actionHandlers.put(debugModeAction, new ActionHandler(){
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // args[0] must be a JSON boolean or a string that JSONArray.getBoolean accepts,
                // such as "true"; any other value throws JSONException.
                Logger.setDebugMode(args.getBoolean(0));
            }
        });

        actionHandlers.put(spinnerAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Both arguments are read before posting, so a dismiss request such as ["hide",
                // ""] still needs a second element even though its message is unused.
                final String operation = args.getString(0);
                final String message = args.getString(1);

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any operation other than the exact string "show" dismisses the dialog,
                        // so "hide", "stop" or "Show" all close it.
                        if (operation.equals(showAction)) {
                            RHPortalResources.getPortal().getProgressDialog().show(false, message);

                        } else {
                            RHPortalResources.getPortal().getProgressDialog().dismiss();
                        }
                    }
                });
            }
        });
        /**
         * open
         */
        actionHandlers.put(openAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // args[0] is the URL and args[1] the query string, both handed unchanged to
                // loadContent; either one missing throws before the UI is touched.
                final String url = args.getString(0);
                final String queryString = args.getString(1);

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Focus moves first, then the load is requested, then the remote web view
                        // becomes visible, so it is revealed with the new content already loading.
                        RHPortalResources.getPortal().focusWebView();
                        RHPortalResources.getPortal().loadContent(true, url, queryString);
                        RHPortalResources.getPortal().setRemoteWebViewVisibility(View.VISIBLE, true);
                    }
                });
            }

        });

        /**
         * close
         */
        actionHandlers.put(closeAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passes false with the action name "close" as the URL and an empty query,
                        // then hides the remote view, and returns focus last, in the reverse of
                        // open's order.
                        RHPortalResources.getPortal().loadContent(false, closeAction, "");
                        RHPortalResources.getPortal().setRemoteWebViewVisibility(View.INVISIBLE, true);
                        RHPortalResources.getPortal().focusWebView();
                    }
                });
            }
        });

        /**
         * show
         */
        actionHandlers.put(showAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike open, this loads nothing; the remote view is revealed with
                        // whatever it already holds.
                        RHPortalResources.getPortal().setRemoteWebViewVisibility(View.VISIBLE, true);
                        RHPortalResources.getPortal().focusWebView();
                    }
                });

            }
        });

        /**
         * hide
         */
        actionHandlers.put(hideAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RHPortalResources.getPortal().setRemoteWebViewVisibility(View.INVISIBLE, true);
                        RHPortalResources.getPortal().focusWebView();
                    }
                });
            }
        });

        /**
         * sendToRemote
         */
        actionHandlers.put(sendToRemoteAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {
            }
        });

        /**
         * backgroundLogin
         */
        actionHandlers.put(backgroundLoginAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Only the exact string "true" enables background login; "TRUE", "1" or any other
                // value disables it.
                final String backgroundLoginEnable = args.getString(0);

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (backgroundLoginEnable.equals("true")) {
                            RHPortalResources.getPortal().setBackgroundLogin(true);
                        } else {
                            RHPortalResources.getPortal().setBackgroundLogin(false);
                        }
                    }
                });
            }
        });

        /**
         *  撥打客服電話
         */
        actionHandlers.put(callCustomerServiceAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // args[0] is appended to "tel:" as given, so 0800123456 becomes tel:0800123456.
                final String phoneNumber = args.getString(0);

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ACTION_CALL places the call directly rather than opening the dialer.
                            // If no activity handles it, the error is logged and JavaScript
                            // receives no reply.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + phoneNumber));
                            RHPortalResources.getPortal().startActivity(callIntent);
                        } catch (ActivityNotFoundException ex) {
                            Logger.logError(logTag, ex, "Calling a Phone Number fail");
                        }
                    }
                });
            }
        });

        /**
         * Trigger Native APP
         */
        actionHandlers.put(triggerAppAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // The six arguments, in order, are: the display name (only logged), the dialog
                // message, the value sent as the APSOURCE extra, the target package, the target
                // activity class and a fallback URL. All six must be present or JSONException is
                // thrown.
                final String appName = args.getString(0);
                final String showMessage = args.getString(1);
                final String APSOURCE = args.getString(2);
                final String appPackageName = args.getString(3);
                final String appMainClassName = args.getString(4);
                final String storeUrl = args.getString(5);

                // The dialog is built on the calling thread with a Holo light dialog theme and
                // shown only later on the UI thread. Because it is not cancelable, back presses
                // and outside touches do nothing, so the user must choose a button.
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(RHPortalResources.getPortal(), android.R.style.Theme_Holo_Light_Dialog));
                Logger.logInfo(logTag, "appName: ", appName);
                alertBuilder.setTitle("切換確認");
                alertBuilder.setMessage(showMessage);
                alertBuilder.setCancelable(false);
                // Cancel only closes the dialog; no result is sent to JavaScript.
                alertBuilder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing! for cancel
                            }
                        });
                // Confirming launches the named activity explicitly in a new task. If that throws,
                // for example ActivityNotFoundException when the package is not installed,
                // storeUrl is opened with ACTION_VIEW instead.
                alertBuilder.setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setClassName(appPackageName, appMainClassName);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    //add params
                                    intent.putExtra("APSOURCE", APSOURCE);
                                    RHPortalResources.getPortal().startActivity(intent);
                                } catch (Exception e) {
                                    Logger.logInfo(logTag, "The App not install.........");
                                    // A second failure, such as a storeUrl no activity can handle,
                                    // is only logged, so JavaScript receives no result on either
                                    // path.
                                    try {
                                        Uri uri = Uri.parse(storeUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        RHPortalResources.getPortal().startActivity(intent);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        Logger.logError(logTag, e2, "triggerAPP ERROR!");
                                    }
                                }

                            }
                        });
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertBuilder.show();
                    }
                });
            }
        });

        actionHandlers.put(readDataAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                final String key = args.getString(0);

                // Preference access runs on the UI thread, and the reply is sent from there once
                // the value is read.
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SecurePrefs prefs = RHPortalResources.getSecurePrefs();
                        try {
                            // For loginId the stored ciphertext is decrypted before it is
                            // returned; every other key comes back exactly as stored.
                            String value = prefs.getNativeValue(key);
                            if (loginIdKey.equals(key)) {
                                value = prefs.decrypt(value);
                            }

                            // A missing or null value is sent as an empty string, so JavaScript
                            // cannot tell an absent key from one stored as "".
                            if (value == null) {
                                value = "";
                            }

                            callbackContext.success(value);
                        } catch (Exception e) {
                            // On any exception the stack trace is printed and neither success nor
                            // error reaches JavaScript.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        actionHandlers.put(writeDataAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                final String key = args.getString(0);
                final String newValue = args.getString(1);

                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SecurePrefs prefs = RHPortalResources.getSecurePrefs();
                        try {
                            // Mirrors READ_DATA: only loginId is encrypted before storing, so any
                            // value written here reads back unchanged through READ_DATA.
                            String value = newValue;
                            if (loginIdKey.equals(key)) {
                                value = prefs.encrypt(value);
                            }
                            prefs.putNativeValue(key, value);

                            // success() with no argument sends an OK result with no payload.
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        /**
         * remove Data
         */
        actionHandlers.put(removeDataAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                final String key = args.getString(0);
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SecurePrefs prefs = RHPortalResources.getSecurePrefs();
                        try {
                            // Removal does not depend on the key, so loginId is removed the same
                            // way as any other entry.
                            prefs.removeNativeValue(key);
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        /**
         * passURL
         */
        actionHandlers.put(passUrlAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) {
                //目前未作事
                RHPortalResources.getPortal().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replies success from the UI thread without reading any argument.
                        callbackContext.success();
                    }
                });
            }
        });

        /**
         * startCAOperation
         */
        actionHandlers.put(startCaOperationAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Arguments are taken by index: 0 authCode, 1 uid, 2 queryBeforeIssue as a
                // boolean, 3 url, 4 vendorId.
                final boolean queryBeforeIssue = args.getBoolean(2);
                final String url = args.getString(3);
                final String vendorId = args.getString(4);
                final String authCode = args.getString(0);
                final String uid = args.getString(1);
                // Called on the calling thread rather than posted with runOnUiThread.
                // callbackContext::success is handed over, so JavaScript gets its reply whenever
                // the CA manager invokes it, not when execute returns.
                RHPortalResources.getPortal().getCaManager().startCaOperation(authCode, uid, queryBeforeIssue, url
                        , vendorId, callbackContext::success);
            }
        });

        /**
         * twcaSignature
         */
        actionHandlers.put(twcaSignatureAction, new ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {

                // Signing runs synchronously on the calling thread, so the reply is sent before
                // execute returns.
                String message = args.getString(0);

                JSONObject result = RHPortalResources.getPortal().getCaManager().sign(message);
                Logger.logInfo(logTag, "ACTION_TWCA_SIGNATURE", result.toString());

                // Only the code "0000" counts as success, and the whole result object goes to
                // JavaScript either way. A result without a "code" entry throws JSONException out
                // of execute.
                if (result.getString("code").equals("0000")) {
                    callbackContext.success(result);
                } else {
                    callbackContext.error(result);
                }
            }
        });
        // Called after every handler is registered, so the base setup runs with the map already
        // complete.
        super.pluginInitialize();
    }
}
