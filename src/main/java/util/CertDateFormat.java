/*
 * Formats and parses certificate dates with a new SimpleDateFormat per call, because that class is
 * not thread-safe. Locale.US keeps the digits ASCII under any device locale.
 */
package util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 憑證日期格式: 日期時間 "yyyy/MM/dd HH:mm:ss" (顯示、閘道回應), 日期 "yyyy/MM/dd"
 */
public class CertDateFormat {

    public static final String DATE_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

    public static final String DATE_PATTERN = "yyyy/MM/dd";

    /**
     * @return 日期時間字串; date 為 null 時回傳 null
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the device's default time zone and drops milliseconds, so parse(format(d))
        // round-trips only to whole seconds.
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
    }

    /**
     * @return 日期字串; date 為 null 時回傳 null
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * 解析日期時間字串; 空字串回傳 null
     */
    public static Date parse(String text) throws ParseException {
        // TextUtils.isEmpty treats null and "" alike; other malformed text throws ParseException.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).parse(text);
    }
}
