/*
 * Runs each feed refresh on the IntentService worker thread. onHandleIntent reads the URL, channel
 * id and media flag, downloads the feed and passes the stream to parseFeed, then inserts every row
 * it returns through the content resolver. parseFeed walks the XML events: it opens one
 * ContentValues per item or entry and hands each child start tag to readField. At the item's end
 * tag it calls finishEntry, which settles the date and the thumbnail. Failures are reported with a
 * toast posted to the main thread.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one RSS 2.0 or Atom feed and stores its items in RSSFeedProvider under the channel it is
 * given. Each fetch is bracketed by FEED_STARTING and FEED_PROCESSED broadcasts that carry the
 * feed's URL; FEED_PROCESSED is sent on failure too.
 */
public class RssService extends IntentService {
    /**
     * Captures the value of the first src attribute of an img tag in either kind of quotes; for
     * <img alt="x" src='a.png'> group 1 is a.png.
     */
    private static final Pattern IMAGE_SOURCE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private Handler handler;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made on the main thread, so the worker thread's toasts show there.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives 0, and the rows are then stored under channel 0.
        final long channelId = intent.getLongExtra("CHANNEL_ID", 0);
        final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendFeedBroadcast("com.mivorio.dev137436.app252888.intent.action.FEED_STARTING", url, true);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            final List<ContentValues> entries;
            // The whole feed is parsed before anything is inserted. A feed that fails partway
            // through therefore stores no rows, and the connection is closed before the inserts
            // start.
            try {
                entries = parseFeed(connection.getInputStream(), channelId, mediaSupport);
            } finally {
                connection.disconnect();
            }
            // A runtime exception from the provider is not caught here, but the finally block
            // still sends FEED_PROCESSED.
            for (ContentValues entry : entries) {
                getContentResolver().insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
            }
        } catch (IOException | XmlPullParserException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // Sent in finally, so every FEED_STARTING is followed by a FEED_PROCESSED with
            // STARTING false, whether the fetch failed or not.
            sendFeedBroadcast("com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED", url, false);
        }
    }

    /**
     * Both broadcasts carry the feed URL, so a receiver can tell which of several queued feeds
     * started or finished.
     */
    private void sendFeedBroadcast(String action, String url, boolean starting) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("URL", url);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    }

    /**
     * The items (RSS item, Atom entry) of a feed as rssfeed_entry rows of the channel. has_date
     * is false for an item without a readable date; the provider then dates it now.
     */
    static List<ContentValues> parseFeed(InputStream in, long channelId, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // Names keep their prefixes (media:thumbnail, content:encoded).
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        final List<ContentValues> entries = new ArrayList<ContentValues>();
        ContentValues entry = null;
        boolean atom = false;
        // Only item and entry tags change the state. An RSS item sets atom to false and an Atom
        // entry sets it to true, which tells readField how to read link and author.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            final String name = parser.getName();
            // getName gives null for text events; the event type is tested first, so name is used
            // only on tags.
            if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                finishEntry(entry);
                entry = null;
            } else if (event == XmlPullParser.START_TAG && (name.equals("item") || name.equals("entry"))) {
                atom = name.equals("entry");
                entry = new ContentValues();
                entry.put("channel_id", channelId);
                entries.add(entry);
            } else if (event == XmlPullParser.START_TAG && entry != null) {
                readField(parser, name, atom, entry, mediaSupport);
            }
        }
        return entries;
    }

    private static void readField(XmlPullParser parser, String name, boolean atom, ContentValues entry, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        // The attribute read depends on the tag: href for an Atom link, url for every other tag.
        final String url = parser.getAttributeValue(null, atom && name.equals("link") ? "href" : "url");
        String type = parser.getAttributeValue(null, "type");
        // For media:content the medium attribute, such as image, takes the place of type, so
        // putMedia can still recognise images.
        if (name.equals("media:content") && parser.getAttributeValue(null, "medium") != null) {
            type = parser.getAttributeValue(null, "medium");
        }
        switch (name) {
            case "title":
            case "description":
            case "summary":
            case "guid":
            case "updated":
                // nextText reads the element's text and leaves the parser on its end tag, so
                // parseFeed's loop never sees that end tag. A later tag with the same name
                // overwrites the earlier value.
                entry.put(name, parser.nextText().trim());
                break;
            case "content:encoded":
            case "content":
                entry.put("content", parser.nextText().trim());
                break;
            case "id":
                // Atom's id fills the same guid column as RSS guid.
                entry.put("guid", parser.nextText().trim());
                break;
            case "pubDate":
            case "published":
            case "dc:date":
                entry.put("pubdate", parser.nextText().trim());
                break;
            case "dc:creator":
            // A name tag is read anywhere inside an item, which covers the name element inside an
            // Atom author.
            case "name":
                entry.put("author", parser.nextText().trim());
                break;
            case "author":
                // Atom's author holds a name element; RSS's is the text itself.
                if (!atom) {
                    entry.put("author", parser.nextText().trim());
                }
                break;
            case "link":
                final String rel = parser.getAttributeValue(null, "rel");
                if (!atom) {
                    entry.put("link", parser.nextText().trim());
                } else if (url != null && (rel == null || rel.equals("alternate"))) {
                    entry.put("link", url);
                } else if (url != null && rel.equals("enclosure")) {
                    putMedia(entry, url, type, mediaSupport);
                }
                break;
            case "enclosure":
            case "media:content":
                if (url != null) {
                    putMedia(entry, url, type, mediaSupport);
                }
                break;
            case "media:thumbnail":
                // An explicit thumbnail replaces any image found earlier, while putMedia never
                // overwrites an existing one.
                if (url != null) {
                    entry.put("thumb", url);
                }
                break;
            default:
                break;
        }
    }

    /** An image becomes the item's thumbnail, other media its media link. */
    private static void putMedia(ContentValues entry, String url, String type, boolean mediaSupport) {
        // A missing type counts as non-image. For example, an enclosure of type audio/mpeg becomes
        // media_link only when mediaSupport is true, and is dropped otherwise.
        if (type != null && type.startsWith("image")) {
            if (!entry.containsKey("thumb")) {
                entry.put("thumb", url);
            }
        } else if (mediaSupport) {
            entry.put("media_link", url);
        }
    }

    /**
     * Stores the date in DateParser's form, so that the items sort by it, and takes the first image
     * of the text as the thumbnail when the item names none.
     */
    private static void finishEntry(ContentValues entry) {
        // pubdate takes precedence over updated. The raw text is removed before the formatted date
        // is put back, so a date that does not parse leaves no pubdate key and has_date false.
        final Date date = DateParser.parse(entry.getAsString(entry.containsKey("pubdate") ? "pubdate" : "updated"));
        entry.remove("pubdate");
        if (date != null) {
            entry.put("pubdate", DateParser.format(date));
        }
        entry.put("has_date", date != null);
        if (!entry.containsKey("thumb")) {
            // Fields are tried in the order content, description, summary; the first image in the
            // first field that has one becomes the thumbnail.
            for (String key : new String[] { "content", "description", "summary" }) {
                final Matcher matcher = IMAGE_SOURCE.matcher(entry.containsKey(key) ? entry.getAsString(key) : "");
                if (matcher.find()) {
                    entry.put("thumb", matcher.group(1));
                    break;
                }
            }
        }
    }
}
