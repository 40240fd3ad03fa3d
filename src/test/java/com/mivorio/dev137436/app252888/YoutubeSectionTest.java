/*
 * Drives the YouTube list screens against a local FeedServer with the video API handler, covering
 * first load, swipe reload, paging, taps, up navigation and failures. Robolectric only records
 * started services, so each test takes the recorded intent and runs YouTubeService itself through
 * runService, which waits for the FEED_PROCESSED broadcast. Screens and services share the
 * MediaContract content provider, which stop shuts down after each test along with the server.
 * Gestures are built by drag, and most waits go through waitFor, which idles the main looper until
 * a condition holds.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;
import stubs.VideoApiHandler;

/** The YouTube sections against the stand-in video API, run as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSectionTest {
    /**
     * Sent when a load ends, whether it failed or succeeded. The failure test depends on this,
     * since runService waits for it.
     */
    private static final String PROCESSED = "com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED";

    private Application app;
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As an install does: the network state permission is granted with the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        server = new FeedServer(port(), new File("stubs/feeds"));
        new VideoApiHandler(new File("stubs/feeds")).register(server);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
        // getLocalContentProvider gives the in-process provider object behind
        // MediaContract.AUTHORITY, and shutdown closes it before the next test builds a new app.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(MediaContract.AUTHORITY);
        client.getLocalContentProvider().shutdown();
        client.release();
    }

    @Test
    public void aListShowsTheNewestVideosOfItsChannelAsCards() throws Exception {
        // setup() lets the screen ask for its first load; the recorded service intent is then run
        // by hand.
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        RecyclerView list = showRows(screen, 4);

        assertEquals("Making a cutting board", title(list, 0));
        assertEquals("Sawing straight", title(list, 1));
        View thumb = list.getChildAt(0).findViewById(R.id.thumb);
        // Thumbnails are 16:9 of the list width, within 1 px of rounding; a 480 px wide list gives
        // 270 px.
        assertEquals(list.getWidth() * 9 / 16, thumb.getHeight(), 1);
    }

    @Test
    public void aSwipeDownReloadsTheFirstPageWhileOpeningAgainSoonLoadsNothing() throws Exception {
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        // Opening the screen again right after a load must start no service.
        Robolectric.buildActivity(Youtube121692.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        swipeDown(swipe);
        Intent reload = shadowOf(app).getNextStartedService();
        // A swipe reload must ask for the first page. The default of true makes a missing extra
        // fail the check.
        assertFalse(reload.getBooleanExtra("NEXT_PAGE", true));
        assertTrue(swipe.isRefreshing());
        runService(reload);
        // runService returns only after the broadcast, which the screen receives first, so its
        // spinner is already cleared.
        assertFalse(swipe.isRefreshing());
        showRows(screen, 4);
    }

    @Test
    public void aPullUpAtTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) screen.findViewById(R.id.bottom_swipe_container);
        // A pull before the list reaches its end must not fire: no spinner and no service.
        drag(bottom, 400, 100);
        assertFalse(bottom.isRefreshing());
        assertNull(shadowOf(app).getNextStartedService());

        int shown = 4;
        // Row counts after each of three pulls: 8, then 9, then 9 again. The last pull still
        // starts the service but adds no rows.
        for (int rows : new int[] {8, 9, 9}) {
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Scrolling to the last row first makes the list unable to scroll further down, which
            // the bottom layout needs before it takes the pull.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            drag(bottom, 400, 100);
            assertTrue(bottom.isRefreshing());
            Intent more = shadowOf(app).getNextStartedService();
            assertTrue(more.getBooleanExtra("NEXT_PAGE", false));
            runService(more);
            showRows(screen, rows);
            shadowOf(Looper.getMainLooper()).idle();
            // The looper's clock runs on while the test waits for the service, so on a slow run
            // the screen's delayed scroll may come before the new rows, with nothing to scroll to.
            boolean scrollToCome = bottom.isRefreshing();
            int scrolled = list.computeVerticalScrollOffset();
            // A second of looper time lets the screen's delayed scroll run and its spinner clear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(bottom.isRefreshing());
            if (scrollToCome) {
                // The list may scroll on only when rows were added: true for 4 to 8 and 8 to 9,
                // false for 9 to 9.
                assertEquals(rows > shown, list.computeVerticalScrollOffset() > scrolled);
            }
            shown = rows;
        }
        // Position 8, the ninth card, is the last row once every page is in.
        assertEquals("Sharpening a chisel", title((RecyclerView) screen.findViewById(R.id.recycler), 8));
    }

    @Test
    public void aTapOnACardOpensTheVideo() throws Exception {
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        showRows(screen, 4).getChildAt(1).performClick();

        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The watch URL uses the same host and port as the API, with the tapped card's video id.
        assertEquals("http://localhost:" + port() + "/watch?v=wk0008", open.getDataString());
    }

    @Test
    public void aLauncherRowOpensItsSectionAndUpReturnsToTheLauncher() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        // The row is looked up by activity class through AnalyticsHelper, not by a fixed number.
        int row = AnalyticsHelper.getActivityIndex(app, Youtube164116.class.getName());
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent section = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Youtube164116.class, section).setup().get();
        assertEquals(app.getString(R.string.Youtube164116_activity_title), screen.getTitle().toString());
        runService(shadowOf(app).getNextStartedService());
        assertEquals("A seed tray from paper", title(showRows(screen, 4), 0));

        // Up from the section must start the launcher and finish the section.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLoadsEndWithProcessedAnErrorToastAndNoSpinner() throws Exception {
        String base = "http://localhost:" + port() + "/youtube/";
        // The toast shows the code each failure gives: 51 for this API answer, and the HTTP status
        // 404 for the v2 path.
        runService(new Intent(app, YouTubeService.class).putExtra("URL", base + "v3/videos?part=snippet"));
        assertEquals(app.getString(R.string.youtube_load_error, 51), ShadowToast.getTextOfLatestToast());
        runService(new Intent(app, YouTubeService.class).putExtra("URL", base + "v2/search?part=snippet"));
        assertEquals(app.getString(R.string.youtube_load_error, 404), ShadowToast.getTextOfLatestToast());

        YoutubeFeedLoader keyless = new YoutubeFeedLoader(app);
        // With an empty key, loadSearch returns false and leaves the text in errorMessage.
        keyless.apiKey = "";
        assertFalse(keyless.loadSearch(Uri.parse(base + "v3/search?part=snippet"), 1, app.getContentResolver(), false));
        assertEquals("The request gives no API key.", keyless.errorMessage);

        // With the server stopped, loads fail to connect. FEED_PROCESSED is still sent, so the
        // swipe spinner still clears.
        server.stop();
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.youtube_connection_error), ShadowToast.getTextOfLatestToast());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        swipeDown(swipe);
        assertTrue(swipe.isRefreshing());
        runService(shadowOf(app).getNextStartedService());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aFailedReloadThatReplacesTheItemsKeepsThem() throws Exception {
        Youtube121692 screen = Robolectric.buildActivity(Youtube121692.class).setup().get();
        Intent load = shadowOf(app).getNextStartedService();
        runService(load);
        showRows(screen, 4);
        server.stop();
        // The same channel load, now told to drop items missing from the feed. The feed cannot be
        // read, so all 4 rows must remain.
        runService(load.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
        assertEquals(app.getString(R.string.youtube_connection_error), ShadowToast.getTextOfLatestToast());
        // Counts this channel's rows in the provider directly. CHANNEL_ID falls back to 0 if the
        // intent lacks it.
        android.database.Cursor rows = app.getContentResolver().query(MediaContract.Media.CONTENT_URI, null, "channel_id = ?",
                new String[] {String.valueOf(load.getLongExtra("CHANNEL_ID", 0))}, null);
        assertEquals(4, rows.getCount());
        rows.close();
    }

    private int port() {
        // Read from the app's own feed URL, so the server, the intents and the expected URLs all
        // share one port.
        return Uri.parse(app.getString(R.string.Youtube121692_youtube_feed_url)).getPort();
    }

    /**
     * Runs the service on the intent as the system would, until its FEED_PROCESSED is delivered.
     * The receiver is registered after the screen's, so the screen has had the broadcast by then.
     */
    private void runService(Intent intent) throws Exception {
        // A one-element array lets the anonymous receiver count. The receiver runs when the main
        // looper is idled on this thread.
        final int[] processed = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                processed[0]++;
            }
        };
        IntentFilter filter = new IntentFilter(PROCESSED);
        // A filter matches only broadcasts whose categories it all lists, so the default category
        // is added for a broadcast that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);
        // The service is built and started here directly, because the shadowed app only records
        // startService calls.
        Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
        waitFor(() -> processed[0] > 0);
        // Each call registers a new receiver, so removing it here keeps receivers from piling up
        // across calls.
        app.unregisterReceiver(receiver);
    }

    /** The screen's list once it shows this many rows. */
    private static RecyclerView showRows(Activity screen, int rows) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for the exact count; more or fewer rows time out, and the assert in waitFor fails.
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be read.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Pulls the list down until its spinner shows. Robolectric draws no frames, and the end of the
     * spinner's animation, which a frame would bring and which tells the screen, is called here.
     */
    private static void swipeDown(SwipeRefreshLayout swipe) throws Exception {
        // Drags from y 10 down to y 400.
        drag(swipe, 10, 400);
        // View.onAnimationEnd is protected, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // Every child except the bottom layout gets the call; SwipeRefreshLayout's spinner
            // view is among them.
            if (swipe.getChildAt(i).getId() != R.id.bottom_swipe_container) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** A finger drag from one height of the view to another. */
    private static void drag(View view, float fromY, float toY) {
        // All events share one down time and the moves come 10 ms apart, so the views see a steady
        // 120 ms drag.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps; going from 400 to 100, the moves land at 370, 340 and so on down to
            // 100.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
        // A second of looper time lets the layouts finish the work and animations the gesture
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s. The sleep comes before idle so work on other
        // threads has time to post its results.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
