/*
 * Stand-in for the scope class of cn.pedant.safewebviewbridge (the "Safe Java-JS WebView Bridge" library, served
 * by no package registry): the calls the remote page makes through MLNative_API. As in that library, each public
 * static method takes the calling WebView first; here each passes the call on to the running RHPortal.
 */
package cn.pedant.safewebviewbridge;

import android.webkit.WebView;

import com.lorvino.rhPortal.RHPortalResources;

public class HostJsScope {

    public static void setKeepAlive(WebView webView, boolean keepAlive) {
        RHPortalResources.getPortal().setKeepAlive(keepAlive);
    }

    public static void setLaunchParam(WebView webView, String param) {
        RHPortalResources.getPortal().setLaunchParam(param);
    }

    public static void focusWebView(WebView webView) {
        RHPortalResources.getPortal().focusWebView();
    }
}
