package com.mivorio.dev137436.app252888;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * How the feed lists show a row's text and image.
 */
public interface ItemBindingUtils {
    /** Shows the text, or hides the view when there is none. */
    void bindText(TextView view, String text);

    /** Loads the image at the URL or file path into the view, or clears it when there is none. */
    void bindImage(ImageView view, String url);
}
