/*
 * Reads colours and resource ids from a context's theme. loadTheme wraps a context in a style so
 * the colour getters can read that style's attributes. Each getter falls back to a given value
 * when the theme lacks the attribute.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final resource; an attribute the theme does
        // not define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context loadTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getPrimaryTextColor(Context theme) {
        return readColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    static int getSecondaryTextColor(Context theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        // Reads the attribute through the context's theme; recycle returns the array to its pool,
        // so it comes only after getColor.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
