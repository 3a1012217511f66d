/*
 * Static checks for a non-null, non-empty string and for running on API level 26 or higher.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

public class Utils {
    public static boolean isStringValid(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
