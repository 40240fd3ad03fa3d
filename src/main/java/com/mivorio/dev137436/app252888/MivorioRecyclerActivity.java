/*
 * Finds R.id.recycler after the base has set the layout, and gives it a grid or a single-column
 * layout manager. It adds an optional even spacing and installs the subclass's adapter. The
 * adapter must be a CursorRecyclerAdapter, because swapCursor passes new cursors to it. The grid's
 * column count comes from the screen width in dp, the minimum and maximum column widths and the
 * per-orientation maximum.
 */
package com.mivorio.dev137436.app252888;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds the list R.id.recycler: the subclass gives its cursor-backed adapter
 * and the grid settings, and this base lays the cards out in as many columns as the screen width
 * allows.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    /**
     * Set in onCreate. Subclasses may use it only after super.onCreate has returned.
     */
    protected RecyclerView recyclerView;
    private CursorRecyclerAdapter<?> adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds the adapters' texts and images; shared by every screen of a class, so it holds no activity. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0 lays the items out in a grid, anything else in a single column. */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The narrowest column, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest column, in dp; 0 sets no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 1 spaces the items by getDecorationSize() dp, 0 not at all. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run setContentView(), so the list exists here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (getLayoutStyle() == 0) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, getColumnCount()));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (getDecorationType() == 1) {
            // Each item gets half the spacing on every side. Two neighbours together are then
            // apart by the full spacing, while the list's outer edges get only half. With 8 dp
            // converting to 16 px, each side gets 8 px.
            final int half = DisplayUtils.dpToPx(this, getDecorationSize()) / 2;
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        // The cast throws ClassCastException when createAdapter returns an adapter that is not a
        // CursorRecyclerAdapter.
        adapter = (CursorRecyclerAdapter<?>) createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Hands the list its new rows; the loader that owns the cursor closes it. */
    protected void swapCursor(Cursor cursor) {
        // Valid only after onCreate has set the adapter.
        adapter.swapCursor(cursor);
    }

    private int getColumnCount() {
        Configuration configuration = getResources().getConfiguration();
        int maxColumns = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Fits as many columns of at least the minimum width as the width allows. For example, 360
        // dp / 160 dp gives 2.
        int columns = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            // Raises the count when a column would otherwise be wider than the maximum. With 800
            // dp, a 300 dp minimum and a 200 dp maximum, the count goes from 2 to ceil(4.0) = 4.
            columns = Math.max(columns, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
        }
        // The orientation's maximum caps the count, and at least one column is kept. So 4 columns
        // with a portrait maximum of 3 gives 3.
        return Math.max(1, Math.min(columns, maxColumns));
    }
}
