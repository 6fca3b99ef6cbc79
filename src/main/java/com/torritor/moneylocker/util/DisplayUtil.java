/*
 * Converts dp to pixels by the screen density, adding 0.5 before truncating: at density 1.5, 5 dp
 * gives 7.5 + 0.5, which becomes 8 px.
 */
package com.torritor.moneylocker.util;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtil {

    /**
     * dp 转 px, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
