package com.mivorio.dev614087.app993736;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad
 * holder empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
