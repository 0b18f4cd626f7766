/*
 * Background service that takes the index AudioCacheService holds under a file name and writes it
 * to the same-named file in the app's private files dir. It then broadcasts SAVED or ERROR with
 * that name. It stays in the foreground while it works, using a helper that the updater also
 * calls.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered index to its file in the app's files dir.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must show a notification at once.
     */
    static void startForeground(Service service) {
        // Below Android O this does nothing; from O on, a service started in the foreground must
        // post its notification at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stands unless a registered index was found and written.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the request's other extras.
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The notification is removed once the result is out.
        stopForeground(true);
    }
}
