/*
 * Background service that reads one cache index from the app's private files dir, parses it with
 * AudioCacheMap.readFrom and registers it with AudioCacheService under its file name. It then
 * reports the outcome as a local broadcast. IntentService runs the requests one after another on a
 * worker thread.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads an index file from the app's files dir and registers it with AudioCacheService, one file
 * at a time. The result broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration happens only after a full parse; a read or JSON failure throws
                // before it, so ERROR is sent and nothing is registered.
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result, for example ...broadcast.LOADED, and the
        // copied extras give the receiver back its FILENAME.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
