/*
 * Tests the feed list screen, its detail pager and the feed provider. The setup copies a stock
 * feed into a temporary folder, serves that folder on the port of the feed URL resource, and
 * counts FEED_PROCESSED broadcasts. The screens only record the RssService start intent, so
 * runService builds and runs that service by hand and waits for the broadcast count to rise.
 * waitFor and waitForItems then idle the main looper until the list shows the expected rows. Tests
 * change the feed file between refreshes to add items, break it or remove it, and a few insert
 * into the provider directly.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.FeedServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RssSectionTest {
    /**
     * The text the share actions put in EXTRA_TEXT for the first item of the stock feed.
     */
    private static final String FIRST = "Three new podcasts: http://localhost:8089/rss/podcasts.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private FeedServer server;
    private File feed;
    /**
     * Number of FEED_PROCESSED broadcasts so far; runService waits for it to pass the count it saw
     * before starting.
     */
    private int processed;
    /** Looks at the screen when the service has loaded, before the screen hears of it. */
    private Runnable beforeProcessed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The copy lives in the temporary folder, so tests can rewrite or delete it without
        // touching the stock file.
        feed = new File(folder.newFolder("rss"), "feed.xml");
        Files.copy(new File("stubs/feeds/rss/feed.xml").toPath(), feed.toPath());
        // The server listens on whatever port the feed URL resource names, so the service fetches
        // from it.
        int port = Uri.parse(app.getString(R.string.Rss83638_rss_feed_url)).getPort();
        server = new FeedServer(port, folder.getRoot()).start();
        // The receiver runs the pending check once and clears it, so a later broadcast does not
        // run it again, and only then counts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (beforeProcessed != null) {
                    beforeProcessed.run();
                    beforeProcessed = null;
                }
                processed++;
            }
        }, new IntentFilter("com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED"));
    }

    @After
    public void tearDown() {
        server.stop();
        // The provider is reached through the resolver and shut down after each test.
        ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(RSSFeedContract.AUTHORITY);
        provider.getLocalContentProvider().shutdown();
        provider.close();
    }

    @Test
    public void launcherRowOpensTheListFilledFromTheFeedAndUpReturns() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        int row = AnalyticsHelper.getActivityIndex(app, Rss83638.class.getName());
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Rss83638> controller = Robolectric.buildActivity(Rss83638.class, open).setup();
        Rss83638 list = controller.get();
        // Runs the refresh the new screen started, then waits for three cards.
        runService();
        assertEquals(3, waitForItems(list, 3).getAdapter().getItemCount());
        assertEquals("Three new podcasts", cardTitle(list, 0));
        // Every row of the stock feed carries the same thumbnail URL.
        Cursor rowsShown = ((ItemListeners) list.recyclerView.getAdapter()).getCursor();
        for (int i = 0; i < 3; i++) {
            rowsShown.moveToPosition(i);
            assertEquals("http://localhost:8089/rss/thumb.png", rowsShown.getString(rowsShown.getColumnIndexOrThrow("thumb")));
        }

        // Back on screen within five minutes: no new fetch.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        // Up starts the launcher and finishes the list.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void menuRefreshAndSwipeFetchTheFeedAgain() throws Exception {
        // openLoadedList returns with the first fetch done, so any later service start comes from
        // the refresh or the swipe.
        Rss83638 list = openLoadedList();
        // The new item is written ahead of the others in the file and is expected as card 0 once
        // fetched.
        addItem("Fourth", "Wed, 09 Dec 2026 09:00:00 +0000");

        shadowOf(list).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // The check runs from the broadcast receiver, before the screen learns the load ended,
        // while the refresh item still shows its action view. Afterwards the action view is
        // collapsed.
        runService(new Runnable() {
            @Override
            public void run() {
                assertTrue(refresh.isActionViewExpanded());
            }
        });
        waitForItems(list, 4);
        assertEquals("Fourth", cardTitle(list, 0));
        assertFalse(refresh.isActionViewExpanded());

        addItem("Fifth", "Thu, 10 Dec 2026 09:00:00 +0000");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        // A 600 pixel pull sets the layout refreshing and records another service start.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        runService();
        waitForItems(list, 5);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tapOpensThePagerOnThatItemWhichSwipesAndGoesUp() throws Exception {
        Rss83638 list = openLoadedList();
        // Tapping the second card opens the detail on that position.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.Rss83638_activity_title), detail.getTitle().toString());
        // The pager fills asynchronously, so the test waits for all three pages.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.pagerAdapter.getCount() == 3;
            }
        });
        assertEquals(1, detail.viewPager.getCurrentItem());
        String page = pageHtml(detail, 1);
        // The page HTML holds the item's body text and its date as a relative time from now.
        assertTrue(page, page.contains("The radio plays all night") && page.contains("The station now streams")
                && page.contains(DateParser.getRelativeTime(DateParser.parse("Mon, 07 Dec 2026 18:30:00 +0000"), new java.util.Date())));

        // Dragging 200 px to the left moves forward a page; dragging right goes back.
        swipeBy(detail.viewPager, -200, 0);
        assertEquals(2, detail.viewPager.getCurrentItem());
        assertTrue(pageHtml(detail, 2).contains("Welcome"));
        swipeBy(detail.viewPager, 200, 0);
        assertEquals(1, detail.viewPager.getCurrentItem());

        // Up returns to the list with CLEAR_TOP.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss83638.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void sharesAnItemFromTheListAndFromTheDetail() throws Exception {
        Rss83638 list = openLoadedList();
        // The card's share button starts a chooser wrapping the send intent, while the detail's
        // share menu item starts the send intent itself.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(FIRST, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.pagerAdapter.getCount() == 3;
            }
        });
        shadowOf(detail).clickMenuItem(R.id.share);
        Intent send = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FIRST, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFeedThatFailsToLoadEndsTheRefreshAndKeepsTheItems() throws Exception {
        Rss83638 list = openLoadedList();
        // The title element is never closed, so the feed cannot parse. The refresh ends with an
        // error toast and the three stored rows stay.
        Files.write(feed.toPath(), "<rss><channel><item><title>Broken</item></channel></rss>".getBytes(StandardCharsets.UTF_8));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        pullDown(swipe);
        runService();
        assertFalse(swipe.isRefreshing());
        assertEquals(app.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());

        // A missing feed too; the refresh after it can start again.
        assertTrue(feed.delete());
        shadowOf(list).clickMenuItem(R.id.refresh);
        runService();
        // A new start intent recorded after the failed run shows that a refresh can still be
        // started.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals(RssService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void atomFeedsAreReadToo() throws Exception {
        // A one-entry Atom feed replaces the stock RSS file before the screen opens, so the first
        // fetch reads it.
        Files.write(feed.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title>"
                + "<entry><title>Atom item</title><id>a-1</id><link rel=\"alternate\" href=\"http://localhost/a\"/>"
                + "<published>2026-12-01T10:00:00Z</published><summary>Short</summary>"
                + "<author><name>Ann</name></author><link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://localhost/a.mp3\"/>"
                + "</entry></feed>").getBytes(StandardCharsets.UTF_8));
        Rss83638 list = Robolectric.buildActivity(Rss83638.class).setup().get();
        runService();
        waitForItems(list, 1);
        Cursor c = ((ItemListeners) list.recyclerView.getAdapter()).getCursor();
        c.moveToFirst();
        assertEquals("Atom item", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals("http://localhost/a", c.getString(c.getColumnIndexOrThrow("link")));
        assertEquals("Short", c.getString(c.getColumnIndexOrThrow("summary")));
        assertEquals("http://localhost/a.mp3", c.getString(c.getColumnIndexOrThrow("media_link")));
        // Dates are stored in DateParser's own format, so the expected value goes through parse
        // and format too.
        assertEquals(DateParser.format(DateParser.parse("2026-12-01T10:00:00Z")), c.getString(c.getColumnIndexOrThrow("pubdate")));
    }

    @Test
    public void theProviderStoresARepeatedChannelOrEntryOnce() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", "http://example.org/feed");
        channel.put("link", "http://example.org/feed");
        // Inserting the same channel twice returns the same URI.
        Uri first = resolver.insert(RSSFeedContract.ChannelUris.CONTENT_URI, channel);
        assertEquals(first, resolver.insert(RSSFeedContract.ChannelUris.CONTENT_URI, channel));

        ContentValues withGuid = new ContentValues();
        withGuid.put("channel_id", 9L);
        withGuid.put("title", "Item");
        withGuid.put("guid", "g-1");
        withGuid.put("pubdate", "2026-12-01 10:00:00.000");
        // With the same guid, the second insert returns the first's URI.
        assertEquals(resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, withGuid),
                resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, withGuid));

        // No guid and no date: matched on title and thumb, though each insert dates it anew.
        ContentValues undated = new ContentValues();
        undated.put("channel_id", 9L);
        undated.put("title", "Undated");
        undated.put("thumb", "http://example.org/t.png");
        undated.put("has_date", false);
        Uri undatedUri = resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, undated);
        // Waiting 5 ms makes the second insert's own date differ from the first's, so the match
        // cannot rest on the date.
        Thread.sleep(5);
        assertEquals(undatedUri, resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, undated));

        // Two rows for channel 9: the guid entry and the undated one, each stored once.
        Cursor c = resolver.query(RSSFeedContract.EntryUris.CONTENT_URI, new String[] { "_id" }, "channel_id = ?", new String[] { "9" }, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void aDetailWithoutUpIntentGoesBackAndOneOnAnEmptyChannelShowsItsMenu() throws Exception {
        Rss83638 list = openLoadedList();
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Without UP_INTENT, home starts nothing and only finishes the detail.
        open.removeExtra("UP_INTENT");
        RSSClassicContentActivity detail = openDetail(open);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());

        // A channel with no items: the menu is built when the pager has no row.
        RSSClassicContentActivity empty = openDetail(open.putExtra("CHANNELID", 999L));
        // Idles the main looper so pending work, including the menu build, runs before the menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(empty).getOptionsMenu().findItem(R.id.share).isVisible());
    }

    @Test
    public void anEntryWithAThumbnailIsStoredWithoutExternalStorage() throws Exception {
        // Built by hand, outside the resolver, with a context whose external cache directory is
        // null. attachInfo runs the provider's onCreate with that context.
        RSSFeedProvider provider = new RSSFeedProvider();
        provider.attachInfo(new android.content.ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        }, null);
        ContentValues entry = new ContentValues();
        entry.put("channel_id", 9L);
        entry.put("title", "Item");
        entry.put("thumb", "http://example.org/t.png");
        // The insert with a thumbnail must still store its row when there is no external cache.
        provider.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
        Cursor c = provider.query(RSSFeedContract.EntryUris.CONTENT_URI, new String[] { "_id" }, "channel_id = ?", new String[] { "9" }, null);
        assertEquals(1, c.getCount());
        c.close();
        // Shut down here because tearDown only reaches the resolver's instance.
        provider.shutdown();
    }

    /**
     * Returns the list once its first fetch has run and three rows are shown.
     */
    private Rss83638 openLoadedList() throws Exception {
        Rss83638 list = Robolectric.buildActivity(Rss83638.class).setup().get();
        runService();
        waitForItems(list, 3);
        return list;
    }

    /** The detail screen the intent opens, once it shows the rows of its channel. */
    private static RSSClassicContentActivity openDetail(Intent open) throws Exception {
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null cursor marks that the channel's rows have loaded, even when there are
                // none.
                return detail.pagerAdapter.getCursor() != null;
            }
        });
        return detail;
    }

    private void addItem(String title, String date) throws Exception {
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserts the new item before the first existing item, with the title doubling as its
        // guid.
        Files.write(feed.toPath(), text.replaceFirst("<item>", "<item><title>" + title + "</title><guid>" + title + "</guid><pubDate>"
                + date + "</pubDate></item><item>").getBytes(StandardCharsets.UTF_8));
    }

    private void runService() throws Exception {
        runService(null);
    }

    /** Runs the refresh the screen asked for, checking the screen before it learns that it ended. */
    private void runService(Runnable whileLoading) throws Exception {
        // Robolectric only recorded the screen's startService. This takes the next recorded start,
        // checks it is for RssService, and runs a new service instance with it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        // Captured before the start, so the wait ends at the first broadcast from this run.
        final int before = processed;
        // Set before the service starts, so the receiver runs it on this run's broadcast.
        beforeProcessed = whileLoading;
        Robolectric.buildService(RssService.class, intent).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return processed > before;
            }
        });
    }

    private RecyclerView waitForItems(final Rss83638 list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for at least one child, so cards are laid out before a caller looks
                // up a view holder.
                return list.recyclerView.getAdapter().getItemCount() == count && list.recyclerView.getChildCount() > 0;
            }
        });
        return list.recyclerView;
    }

    private static String cardTitle(Rss83638 list, int position) {
        View card = list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        return ((android.widget.TextView) card.findViewById(R.id.title)).getText().toString();
    }

    private static String pageHtml(RSSClassicContentActivity detail, int position) {
        // instantiateItem returns the fragment for that position, whose view is the WebView the
        // page loaded its HTML into.
        Fragment page = (Fragment) detail.pagerAdapter.instantiateItem(detail.viewPager, position);
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getView());
        return web.getLastLoadDataWithBaseURL().data;
    }

    /** A finger drag across the view's middle, by dx and dy pixels. */
    private static void swipeBy(View view, int dx, int dy) {
        // Starts half of dx back from the centre so the drag is centred: on a 480 px wide view
        // with dx -200, x runs from 340 to 140. For a downward drag y starts 10 px from the top,
        // otherwise at mid-height.
        float x = view.getWidth() / 2f - dx / 2f;
        float y = dy > 0 ? 10 : view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart cover the distance in even steps, and the up comes at 110 ms. The
        // looper then idles a second so flings and animations settle.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Pulls the list down. The layout refreshes when its spinner's animation ends, which it hears
     * through View.onAnimationEnd; Robolectric ends view animations without calling it, so this
     * does.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        swipeBy(swipe, 0, 600);
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        // Child 1 of the layout gets the call. Reflection is needed because onAnimationEnd is
        // protected.
        onAnimationEnd.invoke(swipe.getChildAt(1));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, each advancing the main looper 20 ms and sleeping 10 ms of real time
        // for background threads, about 5 s in all. The final assert reports a condition that is
        // still false.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
