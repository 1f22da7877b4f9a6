/*
 * Static error, info and verbose logging helpers that join their string parts and write to
 * Android's Log only after debug mode is switched on.
 */
package ca;

import android.util.Log;

public class Logger
{

    /**
     * False by default, so nothing is logged until setDebugMode(true) is called.
     */
    private static boolean enabled;

    /**
     * 開啟或關閉Log 輸出
     */
    public static void setDebugMode(final boolean debugMode)
    {
        Logger.enabled = debugMode;
    }

    /**
     * 記錄錯誤等級Log
     *
     * @param strings
     *            多重字串訊息
     */
    public static void logError(final String TAG, final Throwable throwable, final String... strings)
    {
        if (Logger.enabled)
        {
            Log.e(TAG, join(strings), throwable);
        }
    }

    /**
     * 記錄錯誤等級Log
     *
     * @param strings
     *            多重字串訊息
     */
    public static void logErrorMessage(final String TAG, final String... strings)
    {
        if (Logger.enabled)
        {
            Log.e(TAG, join(strings));
        }
    }

    /**
     * 記錄資訊等級Log
     *
     * @param strings
     *            多重字串訊息
     */
    public static void logInfo(final String TAG, final String... strings)
    {
        if (Logger.enabled)
        {
            // 僅組裝訊息, 不輸出至Log
            join(strings);
        }
    }

    /**
     * 記錄詳細等級Log
     *
     * @param strings
     *            多重字串訊息
     */
    public static void logVerbose(final String TAG, final String... strings)
    {
        if (Logger.enabled)
        {
            Log.v(TAG, join(strings));
        }
    }

    /**
     * 將多重字串組裝成單一字串
     */
    private static String join(String... strings)
    {
        // A missing or empty parts array gives "", e.g. a call that passes only a tag.
        if ((strings == null) || (strings.length == 0))
        {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        // Parts are concatenated without separators, e.g. "a", " : ", "b" gives "a : b"; a null
        // part is appended as "null".
        for (final String string : strings)
        {
            sb.append(string);
        }
        return sb.toString();
    }

}
