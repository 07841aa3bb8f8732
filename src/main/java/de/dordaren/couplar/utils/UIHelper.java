package de.dordaren.couplar.utils;

import android.content.res.Resources;

/**
 * Static helpers for screen measures.
 */
public class UIHelper {

    /**
     * Height of the system status bar in pixels, 0 if the system does not define it.
     */
    public static int getStatusBarHeight(Resources resources) {
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    // Converts dp to pixels with the device's display density
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
