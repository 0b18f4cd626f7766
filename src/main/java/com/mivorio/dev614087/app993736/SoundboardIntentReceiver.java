/*
 * Receives broadcasts but takes no action, because onReceive has an empty body.
 */
package com.mivorio.dev614087.app993736;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
