/*
 * Subclasses bind a holder from the cursor's current row; swapCursor changes the data and redraws
 * the whole list.
 */
package com.mivorio.dev137436.app252888;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A list adapter over the rows of a cursor: row i of the list is row i of the cursor.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    /** Shows the new rows; the old cursor is left open for the loader that owns it. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        // No cursor means an empty list, so binding is not asked for before swapCursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The cursor is shared, so the position set here holds only for this bind call; subclasses
        // must read columns at once.
        cursor.moveToPosition(position);
        onBindViewHolder(holder, cursor);
    }

    /** Binds the row the cursor stands on. */
    protected abstract void onBindViewHolder(VH holder, Cursor cursor);
}
