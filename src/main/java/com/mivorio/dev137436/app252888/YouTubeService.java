/*
 * Runs YouTube feed loads as queued intents. Each intent's CHANNEL_ID and URL are passed to a
 * loader method, chosen by the URL's last path segment, together with the ContentResolver. A
 * FEED_STARTING broadcast goes out before the work, and FEED_PROCESSED goes out after it once the
 * static activeTasks counter is back to zero. A full, non NEXT_PAGE load saves its start time per
 * channel in shared preferences. If the load succeeds and REMOVE_ITEMS_NOT_IN_FEED is set, it also
 * deletes that channel's media rows stamped before that time. Failures become toasts posted
 * through the Handler made in onCreate.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {

    public YouTubeService() {
        super("YouTubeService");
    }


    /**
     * Toasts have to be shown from the main thread, while onHandleIntent runs on the IntentService
     * worker thread, so the message is posted to the handler. Before onCreate the handler is null
     * and the message is dropped.
     */
    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    /**
     * Static, so the count is shared by every instance of this service. It is raised before a load
     * and lowered after it, and the processed broadcast is sent only when it reads zero.
     */
    private static int activeTasks = 0;
    private long channelId = -1;
    private String url = "";
    private Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler posts its runnables to the main
        // looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras does nothing: no broadcast, no counter change and no load.
        Bundle extras = intent.getExtras();
        url = "";
        boolean loadSucceeded = true;
        Intent sendBcast;
        boolean isOffsetLoad = false;
        String lastUpdateString = null;

        if (extras != null) {
            // A missing CHANNEL_ID reads as 0 and a missing URL as null. A null URL later makes
            // the load count as failed instead of throwing.
            channelId = extras.getLong("CHANNEL_ID");
            url = extras.getString("URL");

            // send "service starting" broadcast 
            sendBcast = new Intent();
            sendBcast.setAction("com.mivorio.dev137436.app252888.intent.action.FEED_STARTING");
            sendBcast.addCategory(Intent.CATEGORY_DEFAULT);
            sendBcast.putExtra("URL", url);
            sendBcast.putExtra("STARTING", true);
            sendBroadcast(sendBcast);

            activeTasks++;

            isOffsetLoad = extras.getBoolean("NEXT_PAGE", false);
            // Taken before any loading, this timestamp is both the refresh date saved below and
            // the cutoff for the row deletion after the load.
            lastUpdateString = DateParser.getCurrentDateString();

            // Next-page loads leave the channel's saved refresh date untouched. commit writes
            // synchronously, which is acceptable on this worker thread.
            if (!isOffsetLoad) {
                final String key = String.valueOf(channelId);
                final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252888.YouTubeRefreshDates", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putString(key, lastUpdateString);
                        editor.commit();
                    }
                }
            }

            ContentResolver resolver = getContentResolver();

            // local URLs skip the connectivity check
            boolean hasConnection;
            if (!NetworkUtils.isLocalUrl("http://www.youtube.com/")) {
                // The permission result is cached in NetworkUtils' static flags, so later intents
                // skip the lookup. Without the permission the network counts as unavailable.
                if (!NetworkUtils.permissionChecked) {
                    NetworkUtils.hasNetworkStatePermission = getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
                    NetworkUtils.permissionChecked = true;
                }
                hasConnection = NetworkUtils.hasNetworkStatePermission && NetworkUtils.isNetworkAvailable(this);
            } else {
                hasConnection = true;
            }

            if (hasConnection) {
                final YoutubeFeedLoader loader = new YoutubeFeedLoader(this);

                if (url == null || url.equals("") || loader.apiKey == null)
                    loadSucceeded = false;
                else {
                    Uri uri = Uri.parse(url);
                    if (uri == null) {
                        loadSucceeded = false;
                    } else {
                        int uriType;
                        if (uri != null) {
                            String uPath = uri.getLastPathSegment();
                            // For example, a URL whose path ends in playlistItems gives 1 and
                            // calls loadPlaylistItems. An empty last segment, or any name other
                            // than the three handled, gives -1.
                            uriType = (uPath == null || uPath.equals("")) ? -1 :
                                    (uPath.equals("channels") ? 0 :
                                            (uPath.equals("playlistItems") ? 1 :
                                                    (uPath.equals("search") ? 2 : -1)));
                        } else {
                            uriType = -1;
                        }

                        switch (uriType) {
                            case 0:
                                loadSucceeded = loader.loadChannel(uri, channelId, resolver,
                                        isOffsetLoad);
                                break;
                            case 1:
                                loadSucceeded = loader.loadPlaylistItems(uri, channelId, resolver,
                                        isOffsetLoad);
                                break;
                            case 2:
                                loadSucceeded = loader.loadSearch(uri, channelId, resolver,
                                        isOffsetLoad);
                                break;
                            default:
                                // An unrecognised endpoint records error code 51 on the loader, so
                                // the toast below shows the loader's errorMessage.
                                loader.setError(51);
                                loadSucceeded = false;
                                break;
                        }
                    }
                }

                // Every failure, including an empty URL or a null API key, shows the loader's
                // errorMessage.
                if (loadSucceeded == false)
                    showToast(loader.errorMessage);
            } else {
                showToast(getString(R.string.no_data_connection));
            }

            activeTasks--;

            // if all items in the feed should be completely replaced, 
            // delete the outdated items in our provider.
            if (hasConnection && loadSucceeded && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false) && !isOffsetLoad) {
                String whereClause = "channel_id= ? AND last_update < ?";
                String[] selectionArgs = new String[]{String.valueOf(channelId), lastUpdateString};
                resolver.delete(MediaContract.Media.CONTENT_URI, whereClause, selectionArgs);
            }

            // send "service processed" broadcast 
            if (activeTasks == 0) {
                sendBcast = new Intent();
                sendBcast.setAction("com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED");
                sendBcast.addCategory(Intent.CATEGORY_DEFAULT);
                sendBcast.putExtra("URL", url);
                sendBcast.putExtra("STARTING", false);
                sendBroadcast(sendBcast);
            }
        }
    }

    static final class ToastRunnable implements Runnable {
        public ToastRunnable(String text, Context context) {
            this.message = text;
            this.context = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (this.context != null) {
                Toast toast = Toast.makeText(this.context, this.message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        private final Context context;
        private final String message;
    }
}
