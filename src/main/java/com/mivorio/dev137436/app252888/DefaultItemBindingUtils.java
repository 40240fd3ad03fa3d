/*
 * Binds list text and images.
 */
package com.mivorio.dev137436.app252888;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Plain text, and images loaded with Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view, so it leaves no blank gap.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bindImage(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            // Cancels any load still pending for a recycled view, so an old image cannot land
            // after the view is cleared.
            Glide.clear(view);
            view.setImageDrawable(null);
        } else {
            Glide.with(view.getContext()).load(url).centerCrop().into(view);
        }
    }
}
