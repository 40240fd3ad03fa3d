/*
 * Binds a cursor's rows to cards. onCreateViewHolder inflates a card and sizes its thumbnail from
 * the list width, the grid's column count and the aspect ratio. onBindViewHolder reads the "title"
 * and "thumb" columns and passes them to the activity's ItemBindingUtils. Each ViewHolder is the
 * click listener for its card and for the card's share button. On a tap it checks that the holder
 * still has an adapter position, moves the shared cursor there and gives that cursor to the click
 * or share listener.
 */
package com.mivorio.dev137436.app252888;

import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The RSS list: one card per feed item, with its thumbnail, title and share button. A tap on the
 * card or on its share button reaches the listener with the cursor moved to that item.
 */
public class ItemListeners extends CursorRecyclerAdapter<ItemListeners.ViewHolder> {

    /** Told of a tap on an item. */
    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    /** Told of a tap on an item's share button. */
    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    /**
     * Supplies the ItemBindingUtils at every bind, so the adapter holds no binder of its own.
     */
    private final MivorioRecyclerActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    /**
     * The two sides of the aspect ratio, for example 16 and 9 for "16:9". Only onCreateViewHolder
     * uses them, for the thumbnail height.
     */
    private final int ratioWidth;
    private final int ratioHeight;

    /**
     * mediaSupport tells whether the feed keeps its items' media links; the cards show none. The
     * aspect ratio, "width:height", sizes the thumbnails.
     */
    public ItemListeners(MivorioRecyclerActivity activity, ItemClickListener clickListener,
            ItemShareListener shareListener, boolean mediaSupport, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        // aspectRatio must hold two integers around a colon. Without a colon, ratio[1] throws
        // ArrayIndexOutOfBoundsException. A non-number makes parseInt throw NumberFormatException.
        final String[] ratio = aspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false);
        // A GridLayoutManager gives its span count. Any other layout manager counts as one column.
        final RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        final int columns = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        final ViewHolder holder = new ViewHolder(view);
        // A list that is not laid out yet has width 0, and its thumbnails keep the layout's own
        // height. With width 1080, 2 columns and 16:9, the height is 1080 / 2 = 540, then 540 * 9
        // / 16 = 303 in integer division. Dividing by the columns first keeps the product small.
        if (parent.getWidth() > 0) {
            holder.thumbnail.getLayoutParams().height = parent.getWidth() / columns * ratioHeight / ratioWidth;
        }
        return holder;
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        final ItemBindingUtils binding = activity.getItemBindingUtils();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a "title" or
        // "thumb" column.
        binding.bindText(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        binding.bindImage(holder.thumbnail, cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
    }

    /** The cursor moved to the row at this position. */
    private Cursor moveTo(int position) {
        // Every holder shares the adapter's one cursor. A listener must read the row before
        // anything else moves the cursor.
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor;
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder was removed or its data is changing. A tap then reaches
            // no listener, because there is no row to move the cursor to.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // One listener object serves both views, so the view's id decides between share and
            // click.
            if (view.getId() == R.id.share) {
                shareListener.onItemShare(moveTo(position), position);
            } else {
                clickListener.onItemClick(moveTo(position), position);
            }
        }
    }
}
