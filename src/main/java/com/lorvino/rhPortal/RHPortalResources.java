/*
 * Gives static access to the running portal activity and to state created when it starts: the
 * application context, a SecurePrefs instance and a yyyyMMdd date string. RHPortal registers
 * itself through init before anything else reads these; until then getters return null or throw.
 * The activity is held weakly, while the context and prefs are held strongly.
 */
package com.lorvino.rhPortal;

import android.content.Context;
import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ca.Logger;
import ca.SecurePrefs;

import errors.PortalNotStartedException;

public class RHPortalResources {
    public static final String tag = "com.lorvino.rhPortal.a";
    private static SecurePrefs securePrefs;
    /**
     * Starts as an empty reference, so getPortal and getResources throw before init rather than
     * failing on null.
     */
    private static WeakReference<RHPortal> portalRef = new WeakReference<>(null);
    private static Context appContext;
    private static String cacheDate;

    /**
     * 取得RHPortal 物件
     *
     * @return RHPortal 物件
     */
    public static RHPortal getPortal() {
        RHPortal portal = portalRef.get();
        if (portal == null) {
            throw new PortalNotStartedException("RHPortalResources\u4e0d\u662f\u7531RHPortal\u7684\u756b\u9762\u7a0b\u5f0f\u5553\u52d5\uff0c\u7121\u6cd5\u63d0\u4f9bgetRHPortal()\u7684\u57f7\u884c\u529f\u80fd\uff01");
        }
        return portal;
    }

    /**
     * 取得RHPortal 的資源物件
     *
     * @return Resources 物件
     */
    public static Resources getResources() {
        RHPortal portal = portalRef.get();
        if (portal == null) {
            throw new PortalNotStartedException("RHPortalResources\u4e0d\u662f\u7531RHPortal\u7684\u756b\u9762\u7a0b\u5f0f\u5553\u52d5\uff0c\u7121\u6cd5\u63d0\u4f9bgetRHPortal()\u7684\u57f7\u884c\u529f\u80fd\uff01");
        }
        return portal.getResources();
    }

    /**
     * 記錄RHPortal 並初始化資源
     *
     * @param portal RHPortal 物件
     */
    static void init(RHPortal portal) {
        // Each init replaces the reference, so the most recently created activity is the one
        // returned.
        portalRef = new WeakReference<>(portal);
        initialize(portal.getApplicationContext());
    }

    /**
     * 初始化應用程式資源
     */
    private static void initialize(Context context) {
        Logger.logInfo(tag, "Start RHPortalResources with: ", context.getClass().getName());
        appContext = context;
        securePrefs = new SecurePrefs(context);
        // Formatted once per init and not refreshed afterwards, even if the day changes.
        cacheDate = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 取得SecurePrefs 物件
     *
     * @return SecurePrefs 物件
     */
    public static SecurePrefs getSecurePrefs() {
        return securePrefs;
    }
}
