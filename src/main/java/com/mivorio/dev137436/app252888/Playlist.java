/*
 * Holds an immutable list of AudioItems and a current index that next and previous move through a
 * play order. That order is the list's own, or a shuffle kept in shuffleOrder until a pass ends.
 * PlaylistBuilder gathers the items from resource arrays, or by reading RSS feeds over HTTP on a
 * worker thread, and build wraps them. PlaylistLoader writes a playlist's fields, items and
 * current index to a JSON file and reads them back through a builder. Both keep a TaskState that
 * another thread may set to CANCELLED, and their loops check it between steps.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, the repeat and shuffle modes that move
 * it, and the player's state; built by PlaylistBuilder and kept as JSON by PlaylistLoader.
 */
public class Playlist extends PlaylistFields {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current track played to its end. */
    public enum PlaylistAdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /**
     * Created once by ensureInitialized and shared by every playlist's shuffles.
     */
    private static Random random;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The current shuffled pass, or null. playOrder makes a new one when asked to reshuffle or
     * when its length no longer matches the list.
     */
    private int[] shuffleOrder;

    /** Never null: the simple name of the detail screen, or "/", which no class name contains. */
    public final String detailActivityClassNameFragment;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist(PlaylistFields fields, List<AudioItem> items) {
        copyFieldsFrom(fields);
        // The copy is wrapped as unmodifiable, so items added to the builder later do not reach
        // this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        String className = detailActivityClassName;
        // Keeps what follows the last dot, so "a.b.DetailActivity" gives "DetailActivity". A name
        // without a dot gives lastIndexOf -1 and is kept whole.
        detailActivityClassNameFragment = className == null ? "/" : className.substring(className.lastIndexOf('.') + 1);
    }

    /** Sets up what all playlists share (the shuffle's random numbers) once. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the arrays name a podcast feed, so the list comes from the playlist manager (load
     * or expand) rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayResId);
        String[] files = resources.getStringArray(filesArrayResId);
        // Stops at the shorter array. A FEED entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the item at index (the cache's key), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // With no current item, -1 never counts as current, even though currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /** False, leaving the current index as it was, for an index outside the list. */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first index of the same item, or -1. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of an item at uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whichever copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, even when they are the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Moves to the next item in play order and says whether there is one to play. A completed
     * track repeats under ONE_TRACK; past the end the order starts again unless repeat is OFF,
     * where the index stays.
     */
    public boolean next(PlaylistAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK. A MANUAL advance moves on as usual.
        if (reason == PlaylistAdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder(false);
        // positionOf gives -1 for an index not in the order, such as -1 when nothing is current,
        // so the walk starts at position 0. With three items in list order and the current index
        // at 1, the next index is 2.
        int position = positionOf(order, currentIndex) + 1;
        // Past the end, for example at index 2 of 3 under ALL_TRACKS, the order starts over at
        // position 0. Under SHUFFLE a fresh pass is drawn first.
        if (position == order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            order = playOrder(true);
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the item before in play order; from the first it goes to the last unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder(false);
        // With nothing current, positionOf gives -1 and position becomes -2. A repeat mode other
        // than OFF then wraps to the last item.
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Going back wraps within the same pass; previous never reshuffles.
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /** The indexes in play order: the list's own, or one shuffle kept until it is used up. */
    private int[] playOrder(boolean reshuffle) {
        // Builds the identity order 0 to size - 1. SEQUENTIAL returns it as it is, and it is also
        // the start of a shuffle.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        if (reshuffle || shuffleOrder == null || shuffleOrder.length != order.length) {
            ensureInitialized();
            // A Fisher-Yates shuffle: each position from the end swaps with a random position at
            // or before it, giving every order the same chance.
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            shuffleOrder = order;
        }
        // Returns the kept array itself, so next and previous walk one order across calls. Callers
        // only read it.
        return shuffleOrder;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Builds a playlist: the screens from their resource arrays, the managers by expanding feeds. */
    public static class PlaylistBuilder extends PlaylistFields {
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel sets CANCELLED from another thread while addEntries runs.
         */
        private volatile PlaylistLoader.TaskState taskState = PlaylistLoader.TaskState.PENDING;
        /**
         * The feed connection being read, published so that cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set once a feed could not be read. Later entries are skipped and build returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Keeps the application context, so a builder working past a screen's end holds no
            // activity.
            this.context = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the arrays' entries as they are, fetching nothing (on the UI thread). */
        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            addEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
            return this;
        }

        /** Adds the arrays' entries, expanding each feed into its episodes (on a worker thread). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addEntries(files, titles, descriptions, types, true);
            return this;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            // Moves only from PENDING, so a builder cancelled before it starts stays CANCELLED.
            if (taskState == PlaylistLoader.TaskState.PENDING) {
                taskState = PlaylistLoader.TaskState.RUNNING;
            }
            // files decides the number of entries. Titles, descriptions and types may be shorter,
            // and entry gives null for their missing places.
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.fromCode(entry(types, i));
                if (expandFeeds && type == AudioItem.Type.FEED) {
                    try {
                        expandFeed(files[i]);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // a cancel closes the connection under the reader, which is no failure;
                        // closed while still connecting, HttpURLConnection throws a NullPointerException
                        if (!isCancelled()) {
                            failed = true;
                            e.printStackTrace();
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            // A cancel during the loop leaves CANCELLED in place rather than FINISHED.
            if (taskState == PlaylistLoader.TaskState.RUNNING) {
                taskState = PlaylistLoader.TaskState.FINISHED;
            }
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }

        /** Reads an RSS 2.0 feed: one item per episode with an enclosure, the channel's texts where unset. */
        private void expandFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connect and read timeouts, 15 and 30 seconds, bound how long a stalled feed
            // holds the worker thread.
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            connection = http;
            try (InputStream in = http.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags keep their prefix as the name, which is why
                // the checks below match "itunes:author" and similar names literally.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure URL is dropped. Those kept take the channel
                        // title as their album.
                        if (episode.uri != null) {
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem();
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (parser.getDepth() == 3 && "title".equals(tag)) {
                        channelTitle = parser.nextText();
                        name = name == null ? channelTitle : name;
                    } else if (parser.getDepth() == 3) {
                        readChannelText(parser, tag);
                    } else if (episode != null) {
                        readEpisodeText(parser, tag, episode);
                    }
                }
            } finally {
                // Cleared before the disconnect, so a later cancel does not disconnect a
                // connection that is already done.
                connection = null;
                http.disconnect();
            }
        }

        private void readChannelText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
            // Each channel text takes its first value and keeps any value already set.
            if ("description".equals(tag) && description == null) {
                description = parser.nextText();
            } else if ("link".equals(tag) && link == null) {
                link = parser.nextText();
            } else if (("author".equals(tag) || "itunes:author".equals(tag)) && author == null) {
                author = parser.nextText();
            } else if ("itunes:image".equals(tag) && imageUrl == null) {
                imageUrl = parser.getAttributeValue(null, "href");
            }
        }

        private static void readEpisodeText(XmlPullParser parser, String tag, AudioItem episode) throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                episode.title = parser.nextText();
            } else if ("description".equals(tag)) {
                episode.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
                episode.publishDate = parser.nextText();
            } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                episode.artist = parser.nextText();
            } else if ("itunes:duration".equals(tag)) {
                episode.durationSeconds = parseDuration(parser.nextText());
            }
        }

        /** Seconds of "3725", "62:05" or "1:02:05"; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            // Each part shifts the total by 60. "1:02:05" gives 1, then 1*60+2 = 62, then 62*60+5
            // = 3725. An empty or non-numeric part makes the whole text 0.
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** Stops the build from another thread; a feed being read is cut off. */
        public void cancel() {
            // The state is set before the disconnect, so the exception that the disconnect causes
            // in the reading thread finds isCancelled true and is not taken as a failure.
            taskState = PlaylistLoader.TaskState.CANCELLED;
            // Read once into a local, because the reading thread may set the field to null at any
            // moment.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return taskState == PlaylistLoader.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return taskState == PlaylistLoader.TaskState.PENDING;
        }

        public boolean isRunning() {
            return taskState == PlaylistLoader.TaskState.RUNNING;
        }

        /** The playlist, or null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            // Returns a playlist even when no entry was added.
            return isCancelled() || failed ? null : new Playlist(this, items);
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, and loads one with the time it was
     * saved; a manager's CANCEL sets taskState from another thread.
     */
    public static class PlaylistLoader {
        public enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile because the manager sets CANCELLED from another thread during load or save.
         */
        public volatile TaskState taskState = TaskState.PENDING;
        /** When the loaded file was saved (System.currentTimeMillis()). */
        public long timestampMillis;
        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads fileName; FileNotFoundException when there is none, hasFailed when it is no playlist. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves its state CANCELLED.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copying early. The partial text then usually fails to parse
                // and sets failed, and finish leaves CANCELLED in place.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a "timestamp" also counts as failed.
                timestampMillis = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            }
            finish();
        }

        /** The playlist load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(context);
                // Needs a finished load with hasFailed false. Before that, json is null and the
                // calls throw.
                builder.readFields(json);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(object, "uri"), optString(object, "title"),
                            optString(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = optString(object, "artist");
                    item.album = optString(object, "album");
                    item.year = optString(object, "year");
                    item.genre = optString(object, "genre");
                    item.publishDate = optString(object, "publishDate");
                    item.durationSeconds = object.optInt("durationSeconds");
                    // Items go straight into the builder's list, so the builder stays PENDING and
                    // not failed, and build gives a playlist.
                    builder.items.add(item);
                }
                Playlist loaded = builder.build();
                // A saved index outside the loaded list is refused by setCurrentIndex, and the
                // index stays -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("unreadable playlist", e);
            }
        }

        /** Writes the playlist to fileName, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            // Needs a loader made with a playlist; the no-argument loader is only for loading.
            if (!start()) {
                return;
            }
            // The whole text is built before the file is opened. A JSONException then throws
            // before openFileOutput truncates the old file.
            byte[] bytes;
            try {
                JSONObject object = new JSONObject();
                playlist.writeFields(object);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("genre", item.genre).put("publishDate", item.publishDate)
                            .put("durationSeconds", item.durationSeconds).put("type", item.type.name()));
                }
                // The timestamp written here is what load later reads into timestampMillis.
                object.put("items", array).put("currentIndex", playlist.currentIndex).put("timestamp", System.currentTimeMillis());
                bytes = object.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("unwritable playlist", e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            finish();
        }

        /**
         * Starts work unless already cancelled. A FINISHED loader may start again.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            taskState = TaskState.RUNNING;
            return true;
        }

        private void finish() {
            // Only RUNNING becomes FINISHED, so a cancel made during the work stays visible
            // afterwards.
            if (taskState == TaskState.RUNNING) {
                taskState = TaskState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return taskState == TaskState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return taskState == TaskState.PENDING;
        }

        public boolean isRunning() {
            return taskState == TaskState.RUNNING;
        }
    }
}
