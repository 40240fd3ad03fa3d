/*
 * Subclasses turn the row under the cursor into a fragment; swapCursor replaces the rows and makes
 * the pager count them again.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over the rows of a cursor: page i shows row i, in the fragment the subclass makes of it.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /** The page of the row the cursor stands on. */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // getItem moves the shared cursor, so createFragment must read its columns now, before
        // another page moves it again.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // With no cursor yet the pager has no pages, so getItem is not reached before swapCursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** Shows the new rows; the old cursor is left open for the loader that owns it. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Makes the pager read getCount again.
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
