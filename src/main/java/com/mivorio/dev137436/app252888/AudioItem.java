/*
 * A plain mutable value passed between playlists, the player service and the screens as a
 * Parcelable. Its type comes from a playlist's _track_types code through Type.fromCode. isRemote
 * is judged by the URI's scheme, the other checks by the type, and isDownloadable combines both.
 * areSame and isSameItem compare only the URI and the title.
 */
package com.mivorio.dev137436.app252888;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where its audio is, its texts, date and duration, and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a screen's _track_types array names; the arrays hold the codes.
     */
    public enum Type {
        /** A podcast's RSS feed, expanded into one item per episode. */
        FEED("feed"),
        /** An audio file on a server. */
        REMOTE_FILE("remote"),
        /** A live stream on a server: played as it comes, never downloaded. */
        LIVE_STREAM("stream"),
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A file on the device. */
        LOCAL_FILE("file");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        /** The type a _track_types entry names; unknown or empty codes are a remote file. */
        public static Type fromCode(String code) {
            for (Type type : values()) {
                // The input is trimmed and compared without case, so " Stream " matches "stream"
                // and gives LIVE_STREAM.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every call to empty(), so callers must not change its fields; a change would show
     * everywhere it is used.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    /** As the feed gives it; DateParser.parse reads it. */
    public String publishDate;
    public int durationSeconds;
    /**
     * Defaults to REMOTE_FILE, the same as fromCode's fallback.
     */
    public Type type = Type.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item with nothing in it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same item. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.isSameItem(second);
    }

    /** Same location and title. */
    public boolean isSameItem(AudioItem other) {
        // All other fields, type included, are ignored, so two items with an equal URI and title
        // but different descriptions count as the same.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** On a server (an http or https URL). */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** A remote file that the cache can download; live streams are not. */
    public boolean isDownloadable() {
        // An https URI of type REMOTE_FILE is downloadable; the same URI as LIVE_STREAM is not.
        return isRemote() && !isLiveStream();
    }

    /** Nothing to play: no location, or a feed that was never expanded. */
    public boolean hasNoMedia() {
        // A FEED item has no media even when it has a URI.
        return uri == null || uri.length() == 0 || type == Type.FEED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, because a Parcel is read back
        // by position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(publishDate);
        out.writeInt(durationSeconds);
        // The type is written as its enum name and read back with Type.valueOf, which throws
        // IllegalArgumentException for a name it does not know.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.publishDate = in.readString();
            item.durationSeconds = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
