/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type, and open picks an input stream according to the item's source. register
 * copies that stream into the shared sounds folder of the type and returns the MediaStore URI,
 * which RingtoneManager then makes the default. Any IOException or RuntimeException on the way
 * becomes the ERROR broadcast. Both results go through LocalBroadcastManager, so only receivers
 * inside this app see them.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item's audio the device's ringtone, notification or alarm sound: copies the
 * asset, the file on the device or the download from the item's URL to shared storage, registers
 * the copy with MediaStore, sets it as the default of its type and broadcasts RINGTONE_SET, or
 * ERROR with the reason. The callers check the storage and the permissions first.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app252888.SetRingtoneService.";
    /** The AudioItem whose audio becomes the sound. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The assets folder of the item's playlist. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also on both broadcasts. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /** On ERROR: what went wrong. */
    public static final String REASON = PREFIX + "REASON";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type falls back to TYPE_RINGTONE, and the same value is sent back on the
        // result, so the receiver knows which sound was set or failed.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing item gives null; the resulting NullPointerException in open is a
            // RuntimeException and becomes an ERROR broadcast.
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            Uri sound = register(item, open(item, intent.getStringExtra(AUDIO_FOLDER)), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(REASON, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtra(RINGTONE_TYPE, type));
    }

    /** The item's audio: an asset under the folder, a download from its URL, or a file on the device. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset path is the item's uri alone; for folder
            // sounds and uri a.mp3 the path is sounds/a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // A file: URI is reduced to its path; any other value is used as a path as it stands.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /** Copies the audio into the sounds folder of its type and gives the MediaStore entry of the copy. */
    private Uri register(AudioItem item, InputStream audio, int type) throws IOException {
        // The copy is named after the last path segment of the item's uri. The MIME type is
        // guessed from that name's extension, and the guess can be null for an unknown extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The type chooses both the public folder and the IS_ flag set below; any type other than
        // alarm or notification counts as a ringtone.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        try {
            // From Android 10 on, the row is inserted first and the audio is written through the
            // URI MediaStore returns; RELATIVE_PATH places the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    // If the insert gives null, nothing is copied, and the null check below turns
                    // that into an IOException.
                    copy(audio, resolver.openOutputStream(sound));
                }
            } else {
                // Before Android 10 the app writes the file itself and MediaStore records its path.
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                file.getParentFile().mkdirs();
                copy(audio, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Any earlier row with the same path is deleted first, so setting the same sound
                // again leaves one row for the file.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = resolver.insert(table, values);
            }
        } finally {
            // The input is closed in every case; copy closes the output itself.
            audio.close();
        }
        if (sound == null) {
            // This exception reaches onHandleIntent's catch and is sent as an ERROR broadcast.
            throw new IOException("MediaStore did not take " + name);
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream. The output is
        // closed even when a read or write fails, while the input is left to the caller.
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
