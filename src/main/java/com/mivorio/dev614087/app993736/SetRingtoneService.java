/*
 * Takes a track, its folder and a ringtone type from the intent on IntentService's worker thread
 * and copies the track into the public folder for that type. On Android 10 and later the file is
 * created through the media store; before that it is written directly and then registered. The
 * media-store URI becomes the default sound for the type, and one local broadcast reports
 * RINGTONE_SET or ERROR.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: it copies the track to
 * external storage, registers it with the media store and hands it to RingtoneManager, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra names and the two broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app993736.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item or URL, a live track, a null URI or an IOException
        // all broadcast ERROR.
        String result = PREFIX + "ERROR";
        if (item != null && item.url != null && !item.type.isLive()) {
            try {
                Uri uri = copy(item, folder, type);
                if (uri != null) {
                    // Reached only with a non-null URI from the media store.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the track into the public folder for its type and registers it with the media
     * store; since Android 10 the media store makes the file itself.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other type, TYPE_ALL included,
        // goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file keeps the last segment of the track URL, so "music/bell.mp3" becomes
        // "bell.mp3".
        String fileName = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension with no known MIME type puts null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        // Only the flag matching the chosen type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The source is opened first, so a track that can't be read leaves no media-store row.
        String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
        InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // RELATIVE_PATH puts the file under the chosen public folder in shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            // Creates the public folder when it does not yet exist.
            target.getParentFile().mkdirs();
            // Before Android 10 the media store takes the file's path in DATA.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            out = new FileOutputStream(target);
        }
        // try closes the source and finally closes the target, even when the copy fails partway.
        try (in) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        // May be null when the media store refused the insert; onHandleIntent checks for that.
        return uri;
    }
}
