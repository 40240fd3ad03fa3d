/*
 * Declares the two callbacks a playlist screen implements to hear of taps and long presses on its
 * rows, each of them given only the row's position.
 */
package com.mivorio.dev137436.app252888;

import android.view.ContextMenu;

/**
 * What a playlist screen is told of its rows. The position is the row's index in the playlist,
 * negative when the row no longer shows an item.
 */
public interface PlaylistItemCallbacks {
    /** A tap on a row. */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A long press on a row: the listener fills the row's context menu. */
    interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
