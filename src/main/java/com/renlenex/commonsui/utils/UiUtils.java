package com.renlenex.commonsui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UiUtils {


    /**
     * Converts a dimension in dip to pixels.
     *
     * @param dp      actual dimension in dip
     * @param context context to get resource.
     * @return -1 if context is null, real pixel value otherwise.
     */
    public static float dpToPx(float dp, Context context) {
        if (context == null) return -1;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. For example, 10 dp at 480 dpi gives 10 * 3 = 30 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
