/*
 * Resolves string resources by name at run time through getIdentifier.
 */
package util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 以資源名稱讀取字串資源 (res/values/tmc_strings.xml)
 */
public class PrefsReader {

    public static int getStringId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name; throwing here names the missing resource
        // instead of passing 0 on.
        if (id == 0) {
            throw new Resources.NotFoundException("string resource: " + name);
        }
        return id;
    }

    public static String getString(Context context, String name) {
        return context.getString(getStringId(context, name));
    }

    public static String getFormattedString(Context context, String name, Object... args) {
        // args fill the resource's format specifiers.
        return context.getString(getStringId(context, name), args);
    }
}
