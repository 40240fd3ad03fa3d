/*
 * Converts dp to pixels for the current screen.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;

/**
 * Screen density conversions.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 16 dp gives 32 px; at 1.5, 3 dp gives 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
