/*
 * Gives the app's accent colour, resolved from the current theme's colorAccent attribute, and the
 * app's label as loaded from its application info.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;

/**
 * The app's own colour and name.
 */
final class AppColors {

    private AppColors() {
    }

    static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
