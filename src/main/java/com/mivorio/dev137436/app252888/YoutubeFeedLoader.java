/*
 * Fetches one page of the video API and writes its videos into MediaContract.Media under a channel
 * id. loadChannel first asks the channels list for the channel's uploads playlist and then loads
 * that playlist through loadPlaylistItems. loadPlaylistItems and loadSearch both go to loadPage,
 * which differs only in where an item keeps its video id. fetch does the HTTP work and returns
 * parsed JSON or null. Every failing path leaves a text in errorMessage, so a caller checks the
 * boolean result and then reads errorMessage. Page tokens live in shared preferences keyed by
 * channel id, so next-page loads carry across instances and restarts.
 */
package com.mivorio.dev137436.app252888;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one page of a video feed from the video API (its channels, playlistItems or search list)
 * and stores the videos in MediaContract.Media. A next-page load goes on from the page token of
 * the channel's last reply.
 */
public class YoutubeFeedLoader {
    /** The API key from R.string.youtube_api_key; null when the setting is empty. */
    public String apiKey;

    /** Why the last load failed, for the user. */
    public String errorMessage;

    private final Context context;

    public YoutubeFeedLoader(Context context) {
        this.context = context;
        String key = context.getString(R.string.youtube_api_key);
        // The constructor never fails: an empty key leaves apiKey null and errorMessage set to
        // code 50.
        if (key.length() > 0) {
            apiKey = key;
        } else {
            setError(50);
        }
    }

    /**
     * Sets errorMessage for an error code: 50 no API key, 51 a URL of no known list, 52 a reply
     * that cannot be read, others the HTTP status of a failed request.
     */
    public void setError(int code) {
        // The code is formatted into R.string.youtube_load_error, so the user sees the number.
        errorMessage = context.getString(R.string.youtube_load_error, code);
    }

    /** Lists the uploads of the channel the URL asks for. */
    public boolean loadChannel(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        // The URI must already be a channels request that returns contentDetails, since only the
        // key is added here.
        JSONObject reply = fetch(uri.buildUpon().appendQueryParameter("key", apiKey).build());
        if (reply == null) {
            return false;
        }
        String uploads;
        try {
            // Only the first channel is used; an empty items array throws JSONException just as a
            // missing field does, so both end as 404.
            uploads = reply.getJSONArray("items").getJSONObject(0).getJSONObject("contentDetails")
                    .getJSONObject("relatedPlaylists").getString("uploads");
        } catch (JSONException e) {
            // no such channel
            setError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }
        String path = uri.getPath();
        // Replaces the last path segment with playlistItems and drops the query, so a path ending
        // in /channels becomes one ending in /playlistItems with part=snippet and the uploads
        // playlist id.
        Uri.Builder playlist = uri.buildUpon().clearQuery().path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads);
        // maxResults is the only parameter carried over from the channel request.
        if (uri.getQueryParameter("maxResults") != null) {
            playlist.appendQueryParameter("maxResults", uri.getQueryParameter("maxResults"));
        }
        // The same channelId is passed on, so the playlist's rows and its page token are stored
        // under the channel.
        return loadPlaylistItems(playlist.build(), channelId, resolver, nextPage);
    }

    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadPage(uri, channelId, resolver, nextPage, false);
    }

    public boolean loadSearch(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadPage(uri, channelId, resolver, nextPage, true);
    }

    /**
     * Stores the videos of one page under the channel and keeps the reply's next page token. A
     * next-page load after the last page loads nothing and succeeds.
     */
    private boolean loadPage(Uri uri, long channelId, ContentResolver resolver, boolean nextPage, boolean search) {
        SharedPreferences tokens = context.getSharedPreferences("com.mivorio.dev137436.app252888.YouTubePageTokens", Context.MODE_PRIVATE);
        String key = String.valueOf(channelId);
        Uri.Builder request = uri.buildUpon().appendQueryParameter("key", apiKey);
        if (nextPage) {
            // No stored token means the last reply had no next page, or no page has loaded yet, so
            // the call succeeds without a request.
            if (!tokens.contains(key)) {
                return true;
            }
            // The "" default is never used, because contains was checked first.
            request.appendQueryParameter("pageToken", tokens.getString(key, ""));
        }
        JSONObject reply = fetch(request.build());
        if (reply == null) {
            return false;
        }
        try {
            JSONArray items = reply.getJSONArray("items");
            String now = DateParser.getCurrentDateString();
            // All rows are built before one bulkInsert, so a JSON error in any item writes none of
            // the page.
            ContentValues[] rows = new ContentValues[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                // Search results carry the id in item.id.videoId and playlist items in
                // snippet.resourceId.videoId; an item without one throws and fails the whole page.
                String videoId = search ? item.getJSONObject("id").getString("videoId")
                        : snippet.getJSONObject("resourceId").getString("videoId");
                rows[i] = new ContentValues();
                rows[i].put("channel_id", channelId);
                rows[i].put("video_id", videoId);
                // optString gives "" for a missing title, description or date instead of failing
                // the page.
                rows[i].put("title", snippet.optString("title"));
                rows[i].put("description", snippet.optString("description"));
                rows[i].put("pubdate", snippet.optString("publishedAt"));
                rows[i].put("thumb", thumbnailUrl(snippet.optJSONObject("thumbnails")));
                // The video id is URL-encoded before it goes into the watch-URL pattern.
                rows[i].put("link", context.getString(R.string.youtube_watch_url, Uri.encode(videoId)));
                // Every row of one page gets the same last_update time.
                rows[i].put("last_update", now);
            }
            resolver.bulkInsert(MediaContract.Media.CONTENT_URI, rows);
        } catch (JSONException e) {
            setError(52);
            return false;
        }
        // The token is stored only after the rows are written, so a failed page keeps the old
        // token and the same page is asked for again. Without nextPageToken the key is removed,
        // which makes the next next-page call an empty success.
        if (reply.has("nextPageToken")) {
            tokens.edit().putString(key, reply.optString("nextPageToken")).commit();
        } else {
            tokens.edit().remove(key).commit();
        }
        return true;
    }

    /** The 16:9 thumbnail (medium, else high, else default), or "" when there is none. */
    private static String thumbnailUrl(JSONObject thumbnails) {
        // Example: thumbnails holding only high and default give the high URL, while a null
        // thumbnails object falls through all three sizes to "".
        for (String size : new String[] {"medium", "high", "default"}) {
            JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject(size);
            if (thumbnail != null) {
                return thumbnail.optString("url");
            }
        }
        return "";
    }

    /** The JSON reply, or null with errorMessage set: the API's own message for an error reply. */
    private JSONObject fetch(Uri uri) {
        HttpURLConnection connection = null;
        // status is kept outside the try so the JSONException handler can tell a bad success body
        // from a bad error body.
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Connecting and reading each get 15 seconds; a timeout surfaces as IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            status = connection.getResponseCode();
            // Statuses from 400 up are read from the error stream, which can be null, in which
            // case the loop reads nothing.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the body.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            if (status < 400) {
                // A success body that is not JSON throws JSONException and is reported as code 52.
                return new JSONObject(body.toString("UTF-8"));
            }
            // The status text is set before the body is parsed, because the parse can throw and
            // this text must then remain.
            setError(status);
            errorMessage = new JSONObject(body.toString("UTF-8")).getJSONObject("error").getString("message");
        } catch (IOException e) {
            // Every I/O failure, including a timeout or an unreachable host, gets the same
            // connection message whatever the status.
            errorMessage = context.getString(R.string.youtube_connection_error);
        } catch (JSONException e) {
            // An error reply without a message keeps the message of its status.
            if (status < 400) {
                setError(52);
            }
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early return of a parsed reply.
                connection.disconnect();
            }
        }
        return null;
    }
}
