/*
 * Converts density-independent (dp) and scale-independent (sp) sizes to pixels using the display
 * metrics of the given context's resources.
 */
package app.net;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen units to pixels.
 */
public class DimensionUtils {

    /**
     * Rounds to the nearest whole pixel, so at density 1.5, 3 dp gives 4.5 and then 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Unrounded, since text sizes take fractional pixels.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
