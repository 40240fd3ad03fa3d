/*
 * Holds a playlist's settings apart from its items and moves them between instances and JSON.
 * copyFieldsFrom copies every field, context included. writeFields and readFields map every field
 * except context to a JSON key of the same name, the enums by name(). Reading leaves context
 * untouched, so it keeps whatever value the object already had.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a playlist is besides its items, set on a Playlist.PlaylistBuilder and read back on the
 * Playlist it builds; the playlist file keeps all of it but the context.
 */
abstract class PlaylistFields {
    /** Names the playlist across loads, saves and the services (PLAYLIST_ID). */
    public String id;
    public String name;
    /** The assets sub-folder of the playlist's asset items. */
    public String folder;
    /**
     * These defaults hold only until readFields or copyFieldsFrom overwrites them.
     */
    public Playlist.PlaylistSource source = Playlist.PlaylistSource.MANUAL;
    /** The screen that shows one item of the playlist. */
    public String detailActivityClassName;
    public String mediaType;
    public String sortOrder;
    /** The feed's channel texts, when a feed was expanded into the playlist. */
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String baseUrl;
    public int imageResId;
    public String streamGroup;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    /** The application context the playlist was built or loaded with; null from a manager's builder. */
    public Context context;

    /**
     * Copies references, so afterwards both instances point at the same strings and the same
     * context.
     */
    void copyFieldsFrom(PlaylistFields other) {
        id = other.id;
        name = other.name;
        folder = other.folder;
        source = other.source;
        detailActivityClassName = other.detailActivityClassName;
        mediaType = other.mediaType;
        sortOrder = other.sortOrder;
        description = other.description;
        imageUrl = other.imageUrl;
        author = other.author;
        link = other.link;
        baseUrl = other.baseUrl;
        imageResId = other.imageResId;
        streamGroup = other.streamGroup;
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        context = other.context;
    }

    void writeFields(JSONObject json) throws JSONException {
        // put returns the same object, so the calls chain. source, repeatMode and shuffleMode must
        // be non-null, because their name() is called here.
        json.put("id", id).put("name", name).put("folder", folder).put("source", source.name())
                .put("detailActivityClassName", detailActivityClassName).put("mediaType", mediaType)
                .put("sortOrder", sortOrder).put("description", description).put("imageUrl", imageUrl)
                .put("author", author).put("link", link).put("baseUrl", baseUrl).put("imageResId", imageResId)
                .put("streamGroup", streamGroup).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name());
    }

    void readFields(JSONObject json) throws JSONException {
        id = optString(json, "id");
        name = optString(json, "name");
        folder = optString(json, "folder");
        // Unlike the other fields, the three enums are required: a missing key throws
        // JSONException, and an unknown name throws IllegalArgumentException from valueOf.
        source = Playlist.PlaylistSource.valueOf(json.getString("source"));
        detailActivityClassName = optString(json, "detailActivityClassName");
        mediaType = optString(json, "mediaType");
        sortOrder = optString(json, "sortOrder");
        description = optString(json, "description");
        imageUrl = optString(json, "imageUrl");
        author = optString(json, "author");
        link = optString(json, "link");
        baseUrl = optString(json, "baseUrl");
        // optInt gives 0 when the key is absent.
        imageResId = json.optInt("imageResId");
        streamGroup = optString(json, "streamGroup");
        repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
    }

    /** The text under name, or null when the file has none (JSON leaves out null values). */
    static String optString(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSONObject.NULL, so both give null instead
        // of the empty string optString would return.
        return json.isNull(name) ? null : json.optString(name);
    }
}
