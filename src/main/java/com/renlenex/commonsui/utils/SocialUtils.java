/*
 * Reports whether a given app is installed at or above a minimum version code, by querying the
 * package manager and logging what it finds.
 */
package com.renlenex.commonsui.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.renlenex.studio.L;

public class SocialUtils {

    private SocialUtils() {
    }

    /**
     * Returns false below API 8, when the lookup throws, or when the installed version code is
     * below 16.
     */
    public static boolean isPinterestSupported(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo("com.pinterest", 0);
                result = info != null;
                if (result) {
                    result = info.versionCode >= 16;
                    L.debug("Pinterest versionCode:%s versionName:%s", new Object[]{info.versionCode, info.versionName});
                } else {
                    L.debug("Pinterest app not installed!", new Object[0]);
                }
                if (!result) {
                    L.debug("Pinterest app version too low!", new Object[0]);
                }
            } catch (final Exception ex) {
                if (L.enabled) {
                    ex.printStackTrace();
                }
                result = false;
            }
        }
        return result;
    }
}
