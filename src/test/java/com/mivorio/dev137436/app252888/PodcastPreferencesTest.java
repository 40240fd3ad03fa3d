/*
 * Opens the preferences activity, reads the play-mode ListPreference, picks its second choice
 * through the choice dialog, and checks that both the summary and
 * PodcastPreferences.getDefaultPlayMode follow it.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The podcast preferences screen, as a podcast screen's preferences menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void theScreenStoresANewPlayModeThatGetDefaultPlayModeReturns() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling the main looper lets the fragment transaction commit before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream at once", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        RecyclerView list = fragment.getListView();
        // The list has no window here, so it is measured and laid out by hand at 480 by 800 to
        // create the row view holders that the click needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 holds the play-mode preference; clicking it opens its choice dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is passed as position and id, picking the second entry, which the summary then
        // shows.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", playMode.getSummary().toString());
    }
}
