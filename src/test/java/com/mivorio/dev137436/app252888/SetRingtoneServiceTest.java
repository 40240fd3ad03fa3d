/*
 * Checks that SetRingtoneService, given an audio item, a folder and a sound type, copies the
 * item's audio into the media store and makes it the system default for that type. The test
 * records the service's broadcasts, starts the service once, and idles the main looper until a
 * broadcast arrives. It then reads back the default sound's bytes and its media columns.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a playlist item's audio as a sound, as the screens start SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra and action name the service uses; the test appends the short
     * key, so the success action is SERVICE + "RINGTONE_SET".
     */
    private static final String SERVICE = "com.mivorio.dev137436.app252888.SetRingtoneService.";

    @Test
    public void aCachedItemBecomesTheDefaultSoundOfItsType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "episode1.wav");
        // The item points at a copy in the app's cache. Files.copy without a replace option throws
        // if that target already exists.
        Files.copy(new File("stubs/feeds/podcasts/episode1.wav").toPath(), cached.toPath());
        List<Intent> told = new ArrayList<>();
        // told is filled through what Broadcasts.record registers for the two action suffixes
        // given; the wait loop below stops at its first entry.
        Broadcasts.record(app, told, SERVICE, "RINGTONE_SET", "ERROR");

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(cached.getPath(), "Welcome to Garden Hours", "", AudioItem.Type.LOCAL_FILE));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Podcast4542/podcast_playlist_1");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so posted
        // callbacks and broadcasts get delivered.
        for (int i = 0; i < 500 && told.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse("the service told nothing", told.isEmpty());
        // The failure message is the broadcast's REASON extra, so an ERROR broadcast shows why the
        // service failed.
        assertEquals(told.get(0).getStringExtra(SERVICE + "REASON"), SERVICE + "RINGTONE_SET", told.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Reads the new default sound back through its content URI, one byte at a time, to compare
        // it with the cached source.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            for (int b = in.read(); b >= 0; b = in.read()) {
                copy.write(b);
            }
        }
        assertArrayEquals(Files.readAllBytes(cached.toPath()), copy.toByteArray());
        // The media row must carry the item's title, be flagged as a notification and sit under
        // the Notifications relative path, as the requested type needs.
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Welcome to Garden Hours", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("Notifications", row.getString(2));
        }
    }
}
