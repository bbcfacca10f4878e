/*
 * dip2Px adds 0.5 so a caller that casts to int gets the nearest pixel: 10 dp at density 1.5 gives
 * 15.5, cast to 15.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {
    public static float dip2Px(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    public static void displayToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
