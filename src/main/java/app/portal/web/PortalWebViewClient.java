/*
 * Drives page-load feedback for the portal's WebView: a progress dialog, back-press gating, the
 * home or back icon, and blocking alert dialogs. onPageStarted first checks the fixed redirect
 * status pages, which open the connect-fail or relogin dialog. It then shows progress, rechecks
 * connectivity, and either opens the offline dialog or turns back press on. onPageFinished reveals
 * the view and fires a rhportalready DOM event only while back press is enabled, and then chooses
 * the home icon. onReceivedError, when offline or on a redirect page, hides the view and asks the
 * portal for error content. The static online and resumeNeeded flags carry state across calls and
 * across instances.
 */
package app.portal.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;
import com.lorvino.rhPortal.RHPortalResources;

import ca.Logger;

public class PortalWebViewClient extends WebViewClient {
    private static final String TAG = PortalWebViewClient.class.getName();

    /**
     * This is static, so it is shared by every instance. It is written only in onPageStarted and
     * read there and in onReceivedError. It starts true, so an error before any check is treated
     * as online.
     */
    private static boolean online = true;
    /**
     * Set when the offline dialog pauses the WebView. The next page start that finds the network
     * up resumes the WebView once and clears this flag.
     */
    private static boolean resumeNeeded = false;

    /**
     * Connect-fail, relogin and offline dialogs all disable back, stop the load and cannot be
     * cancelled. Only their button hides the remote WebView or turns back press on again.
     */
    private void showConnectFailDialog(final RHPortal portal) {
        // Turning back press off also makes onPageFinished skip revealing the view for a load that
        // finishes behind this dialog.
        portal.setBackPressEnabled(false);
        portal.getWebView().stopLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(portal,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.alertPrompt)
                .setMessage(R.string.alertConnectFail)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Closes progress from an earlier start. The redirect branch of onPageStarted returns
        // before any new progress is shown.
        portal.getProgressDialog().dismiss();
    }

    private void showReloginDialog(final RHPortal portal) {
        // Sends the RELOGIN action to the portal first, then blocks the UI the same way the
        // connect-fail dialog does.
        portal.sendNativeAction("RELOGIN");
        portal.setBackPressEnabled(false);
        portal.getWebView().stopLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(portal,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.alertPrompt)
                .setMessage(R.string.alertRelogin)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        portal.getProgressDialog().dismiss();
    }

    /**
     * Unlike the other dialogs, this one leaves back press and the current load alone and hides
     * the remote view straight away. Its button turns back press on and sends ClearUrl.
     */
    private void showLoadFailDialog(final RHPortal portal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(portal,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.alertPrompt)
                .setMessage(R.string.alertLoadFail)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                portal.setBackPressEnabled(true);
                portal.sendNativeAction("ClearUrl");
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        portal.getProgressDialog().dismiss();
        portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
    }

    private void showOfflineDialog(final RHPortal portal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(portal,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.alertPrompt)
                .setMessage(R.string.alertNotOnLine)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                portal.setBackPressEnabled(true);
            }
        });
        // The flag is set before pausing, so the next online onPageStarted resumes the WebView.
        // stopLoading then drops the page whose start triggered the check.
        resumeNeeded = true;
        portal.getWebView().onPause();
        portal.setBackPressEnabled(false);
        portal.getWebView().stopLoading();
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        portal.getProgressDialog().dismiss();
    }

    /**
     * A network that is still connecting counts as available. No active network means offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) RHPortalResources.getPortal().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void onPageFinished(WebView view, String url) {
        Logger.logInfo(TAG, "onPageFinished...........", url);

        final RHPortal portal = RHPortalResources.getPortal();
        // Back press doubles as a "no blocking dialog" flag: every dialog except load-fail turns
        // it off, so a page finishing behind such a dialog stays hidden and leaves the progress
        // state alone.
        if (portal.isBackPressEnabled()) {
            Logger.logInfo(TAG, "onPageFinished...........show view");
            portal.setRemoteWebViewVisibility(View.VISIBLE, true);
            RHPortalResources.getPortal().
                    getProgressDialog().
                    setMessage(RHPortalResources.getResources().getString(R.string.pdLoading) + "100%");
            // The dismiss task is posted to the UI thread, and dismiss is also called directly.
            // Afterwards a javascript URL dispatches the rhportalready event in the loaded page.
            portal.runOnUiThread(RHPortalResources.getPortal().getProgressDialog().getDismissTask());
            portal.getProgressDialog().dismiss();
            super.onPageFinished(view, url);
            RHPortalResources.getPortal().getWebView().
                    loadUrl("javascript:document.dispatchEvent(new CustomEvent('rhportalready', {}));");
        }

        String baseUrl = portal.getBaseUrl().replaceAll("\\/\\/", "/");
        String gotoUrl = portal.getGotoUrl().replaceAll("\\/\\/", "/");

        String backMode = portal.getBackMode();
        // Home is the goto URL when one is set; otherwise it is the base URL.
        String homeUrl = TextUtils.isEmpty(gotoUrl) ? baseUrl : gotoUrl;
        String currentUrl = url.replaceAll("\\/\\/", "/");
        if ("1".equals(backMode)) {
            // home only while every history entry after the first is the home page
            WebBackForwardList history = view.copyBackForwardList();
            // Example: a history of [start, home, home] keeps the home icon, while [start, home,
            // other] switches to the back icon. The first entry is never compared, and with one
            // entry or none the home icon stays.
            int historySize = history.getSize();
            boolean isHome = true;
            if (historySize > 1) {
                for (int i = 1; i < historySize; i++) {
                    String entryUrl = history.getItemAtIndex(i).getUrl();
                    // A null entry URL stays null and never equals homeUrl, so it marks the page
                    // as not home.
                    if (entryUrl != null) {
                        entryUrl = entryUrl.replaceAll("\\/\\/", "/");
                    }

                    if (!homeUrl.equals(entryUrl)) {
                        isHome = false;
                    }
                }
            }
            if (isHome) {
                portal.setHomeIcon(R.drawable.home_icon);
            } else {
                portal.setHomeIcon(R.drawable.backindex_icon);
            }
        } else {
            // Other modes look only at the current URL. Matching either the base URL or the goto
            // URL counts as home, so with both set, the base URL also shows the home icon.
            if (TextUtils.isEmpty(homeUrl)) {
                portal.setHomeIcon(R.drawable.home_icon);
            } else {
                if (!TextUtils.isEmpty(baseUrl) && baseUrl.equals(currentUrl)) {
                    portal.setHomeIcon(R.drawable.home_icon);
                } else if (!TextUtils.isEmpty(gotoUrl) && gotoUrl.equals(currentUrl)) {
                    portal.setHomeIcon(R.drawable.home_icon);
                } else {
                    portal.setHomeIcon(R.drawable.backindex_icon);
                }
            }
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        final RHPortal portal = RHPortalResources.getPortal();
        // Inline data pages skip the progress dialog and the connectivity check. Only the exact
        // error page opens the load-fail dialog, and only if the last check found the network up.
        if (url.startsWith("data:text/html")) {
            Logger.logInfo(TAG, "onPageStarted...........", url);
            if (online) {
                if (url.equals("data:text/html,error")) {
                    showLoadFailDialog(portal);
                }
            }
        } else {
            // Both hosts' redirect pages are matched exactly. Returning skips the progress dialog,
            // the connectivity check and super.onPageStarted.
            if (url.equals("https://staging.portal.example/ui/view/redirect/300")
                    || url.equals("https://portal.example/ui/view/redirect/300")) {
                showConnectFailDialog(portal);
                return;
            } else if (url.equals("https://staging.portal.example/ui/view/redirect/310")
                    || url.equals("https://portal.example/ui/view/redirect/310")) {
                showReloginDialog(portal);
                return;
            }

            RHPortalResources.getPortal().getProgressDialog().
                    show(false, RHPortalResources.getResources().getString(R.string.pdLoading) + "0%");

            // Connectivity is rechecked on every non-data page start and stored in the shared flag
            // that onReceivedError reads.
            online = isNetworkAvailable();
            if (!online) {
                Logger.logInfo(TAG, "onPageStarted...........is off line", url);
                showOfflineDialog(portal);
                return;
            } else {
                Logger.logInfo(TAG, "onPageStarted...........is on line", url);
                // Resumes the WebView only after an earlier offline pause, and only once per
                // pause.
                if (resumeNeeded) {
                    resumeNeeded = false;
                    portal.getWebView().onResume();
                }
                portal.setBackPressEnabled(true);
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // While online, errors on any other URL are ignored here.
        if (!online
                || failingUrl.equals("https://staging.portal.example/ui/view/redirect/300")
                || failingUrl.equals("https://portal.example/ui/view/redirect/300")
                || failingUrl.equals("https://staging.portal.example/ui/view/redirect/310")
                || failingUrl.equals("https://portal.example/ui/view/redirect/310")) {
            Logger.logInfo(TAG, "onReceivedError...........", failingUrl);

            RHPortal portal = RHPortalResources.getPortal();
            portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
            // The failing URL becomes the goto URL, so onPageFinished treats it as the home URL
            // from then on.
            portal.setGotoUrl(failingUrl);
            portal.setBackPressEnabled(false);
            portal.loadContent(false, "error", "");

        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logVerbose(TAG, "webViewOverlay is openning :: " + url);

        // Every navigation loads in this same WebView. Returning true tells WebView the client has
        // handled the URL.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Defers to WebViewClient's default handling of the SSL error.
        super.onReceivedSslError(view, handler, error);

    }
}
