/*
 * Answers a layout question from the current resource configuration.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.content.res.Configuration;

public class LibUtils {

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the screen-size bits, and both LARGE and XLARGE compare at or above
        // LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
