/*
 * Binds cursor rows with title, thumb and link columns to cards whose thumbnail height follows the
 * aspect ratio and the list's column width; a tapped card opens its stored link.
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
 * The videos of a YouTube screen as cards of a thumbnail in the given aspect ratio ("16:9") and a
 * title; a tap opens the video's watch page.
 */
public class FeedAdapter extends CursorRecyclerAdapter<FeedAdapter.ViewHolder> {
    private final MivorioRecyclerActivity activity;
    /**
     * Parsed once: "16:9" gives 9 / 16 = 0.5625; a ratio without a colon or with non-numbers
     * throws in the constructor.
     */
    private final float heightPerWidth;

    public FeedAdapter(MivorioRecyclerActivity activity, String aspectRatio) {
        this.activity = activity;
        String[] sides = aspectRatio.split(":");
        this.heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself.
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_list_item, parent, false);
        ViewHolder holder = new ViewHolder(card);
        // The thumbnail spans one column of the list.
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        // Any layout manager other than a grid counts as one column.
        int columns = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        // Integer width per column times the ratio: a 1080 px list in 2 columns gives 540 × 0.5625
        // = 303.75, rounded to 304.
        holder.thumb.getLayoutParams().height = Math.round(parent.getWidth() / columns * heightPerWidth);
        return holder;
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        ItemBindingUtils binding = activity.getItemBindingUtils();
        binding.bindText(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        binding.bindImage(holder.thumb, cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
        // Kept on the holder for the click, since the cursor will have moved by then.
        holder.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;
        String link;

        ViewHolder(View card) {
            super(card);
            thumb = (ImageView) card.findViewById(R.id.thumb);
            title = (TextView) card.findViewById(R.id.title);
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Opens the link of the row bound last to this holder.
            BrowserUtils.openInBrowser(activity, link);
        }
    }
}
