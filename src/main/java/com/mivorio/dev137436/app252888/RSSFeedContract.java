/*
 * Holds the content URIs, all under one authority, through which code reaches feed channels and
 * entries by way of the content resolver. RssService inserts the items it parses at
 * EntryUris.CONTENT_URI.
 */
package com.mivorio.dev137436.app252888;

import android.net.Uri;

/**
 * The URIs that RSSFeedProvider serves: the feeds (channels) and their items (entries).
 */
public final class RSSFeedContract {
    /**
     * Must match the authority the provider is registered under, or resolver calls on these URIs
     * find no provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app252888.provider.RSSFeed";

    private RSSFeedContract() {
    }

    /** The feed rows, rssfeed_channel; channels/<id> is one of them. */
    public static final class ChannelUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelUris() {
        }
    }

    /** The item rows, rssfeed_entry; entries/<id> is one of them. */
    public static final class EntryUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private EntryUris() {
        }
    }
}
