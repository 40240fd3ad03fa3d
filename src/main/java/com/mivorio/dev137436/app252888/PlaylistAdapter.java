/*
 * Feeds a RecyclerView with one row per item of a Playlist, inflating the given row layout and
 * filling only the views that layout has. Binding reads the item, the optional CacheController for
 * status and position, and the playlist's current index and playback state. setPlaylist and
 * setCacheController swap those sources and redraw every row. Taps and long presses go through
 * each RowHolder to the listener and callbacks passed in, with the row's adapter position.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist screen, one per item of its Playlist, drawn with the screen's own row
 * layout. Each of these views is drawn when the layout has it: title_text, date_text (the feed's
 * date, relative to now), duration_text (the duration, with the saved position before it once
 * there is one), status_text (the cache's status of the item) and playing_indicator (shown on the
 * playlist's current item while the player is not stopped).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface PlaylistAdapterListener extends PlaylistItemCallbacks.ItemClickListener {
    }

    /** Asked to fill the context menu of a long-pressed row. */
    public interface PlaylistAdapterCallbacks extends PlaylistItemCallbacks.ItemContextMenuListener {
    }

    /**
     * Used to resolve the status label and the position string; rows are inflated from the
     * parent's context instead.
     */
    private final Context context;
    private final PlaylistAdapterListener listener;
    private final PlaylistAdapterCallbacks callbacks;
    private final int rowLayoutResId;
    /**
     * Both may be swapped or left null at any time, so every reader checks them first.
     */
    private Playlist playlist;
    private CacheController cacheController;

    /** playlist and cacheController may be null, until the screen has them. */
    public PlaylistAdapter(Context context, PlaylistAdapterListener listener, PlaylistAdapterCallbacks callbacks,
                           Playlist playlist, CacheController cacheController, int rowLayoutResId) {
        this.context = context;
        this.listener = listener;
        this.callbacks = callbacks;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Redraws every row rather than diffing, so rows bound from the old playlist are all rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while the screen is not bound to the cache: the rows then show no status or position. */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The item of the row at position, or null. */
    public AudioItem getItem(int position) {
        // RecyclerView only asks for positions below getItemCount, so position stays within the
        // playlist's size.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero while there is no playlist, so no row is bound until setPlaylist supplies one.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's own layout params take effect.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Returning here leaves a recycled row showing whatever it last bound.
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);

        String dateText = null;
        // A date DateParser can't read is shown as the raw feed text; a parsed one becomes a time
        // relative to the moment of binding, so it only changes when the row is bound again.
        if ((item.publishDate != null) && (item.publishDate.length() > 0)) {
            Date date = DateParser.parse(item.publishDate);
            dateText = (date != null) ? DateParser.getRelativeTime(date, new Date()) : item.publishDate;
        }
        setText(holder.date, dateText);

        String status = null;
        // -1 stands for no position; any value not above zero adds nothing to the duration text.
        int savedPosition = -1;
        if (cacheController != null) {
            // Both lookups are keyed on the item's uri.
            status = cacheController.getStatus(item.uri).getLabel(context);
            savedPosition = cacheController.getDownloadProgress(item.uri);
        }
        setText(holder.status, status);

        // With 600 duration seconds and a value of 90000, formatSeconds(600) and
        // formatMillis(90000) are joined by playlist_row_position, position first; with no
        // duration only the position shows, and with neither the view is hidden.
        String duration = (item.durationSeconds > 0) ? TimeFormatter.formatSeconds(item.durationSeconds) : null;
        if (savedPosition > 0) {
            String saved = TimeFormatter.formatMillis(savedPosition);
            duration = (duration != null) ? context.getString(R.string.playlist_row_position, saved, duration) : saved;
        }
        setText(holder.duration, duration);

        if (holder.playingIndicator != null) {
            // playlist can't be null here, because a non-null item was just taken from it.
            boolean playing = playlist.isCurrentIndex(position) && (playlist.playbackState != AudioService.PlaybackState.Stopped);
            // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout doesn't
            // shift as playback starts or stops.
            holder.playingIndicator.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** An empty or null text hides the view. */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // GONE removes the view from layout, so an empty field takes no room in the row.
            view.setVisibility(((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE);
        }
    }

    /** One row's views; those the row layout lacks are null. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Looked up once per holder, so binding never searches the view tree again.
         */
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final View playingIndicator;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            date = (TextView) itemView.findViewById(R.id.date_text);
            duration = (TextView) itemView.findViewById(R.id.duration_text);
            status = (TextView) itemView.findViewById(R.id.status_text);
            playingIndicator = itemView.findViewById(R.id.playing_indicator);
            // The holder handles both events itself, so each row keeps one listener pair through
            // recycling.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION while the row is being removed, and
            // it is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            callbacks.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
