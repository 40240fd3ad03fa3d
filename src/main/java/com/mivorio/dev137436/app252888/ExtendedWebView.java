/*
 * NestedScrollWebView with one added check: whether its content can still scroll sideways, worked
 * out from the horizontal offset, range and extent.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context) {
        super(context);
    }

    // Whether the content can still scroll horizontally in the given direction.
    public final boolean hasHorizontalScrollRoom(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        }
        // Content 1000 wide in a 400 view gives range 600, and forward room lasts while the offset
        // is below 599, so the last pixel counts as the end; a direction of zero is treated as
        // forward.
        return offset < range - 1;
    }
}
