/*
 * Resolves theme attributes for a context: the resource an attribute points at, a themed wrapper
 * context, and colours read through obtainStyledAttributes with a fallback. A caller can resolve a
 * theme id with getAttributeResourceId, wrap the context with createThemedContext, and then read
 * that theme's colours with the getters.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme that a theme attribute such as R.attr.toolbar_theme names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource the attribute points at in the context's theme, or 0. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references to the final resource, so
        // resourceId is that resource; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper starts from a copy of the base context's theme and applies themeResId over
        // it, so attributes that themeResId leaves unset come from the base.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        // The fallback 0 is a fully transparent colour, returned when the theme sets no value.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getAccentColor(Context context) {
        return getColor(context, R.attr.colorAccent, 0);
    }

    public static int getBackgroundColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.colorBackground, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-attribute array, so the wanted value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycling happens in finally, so the TypedArray goes back even when getColor throws.
            values.recycle();
        }
    }
}
