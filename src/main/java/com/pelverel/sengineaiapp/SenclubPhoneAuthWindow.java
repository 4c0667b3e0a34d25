/*
 * Measures the activity's window and passes its width, height and display density to
 * SenclubPhoneAuthGeometry.size for the login sheet's size.
 */
package com.pelverel.sengineaiapp;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

final class SenclubPhoneAuthWindow {
    private SenclubPhoneAuthWindow() {}

    /** The login sheet's size for the activity's current window, in pixels, and its density. */
    static int[] dimensions(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // From API 30 the current window bounds are used, which follow split-screen sizes. Older
        // versions fall back to the display metrics' pixel size. Both paths use the same density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            return SenclubPhoneAuthGeometry.size(bounds.width(), bounds.height(), metrics.density);
        }
        return SenclubPhoneAuthGeometry.size(metrics.widthPixels, metrics.heightPixels, metrics.density);
    }
}
