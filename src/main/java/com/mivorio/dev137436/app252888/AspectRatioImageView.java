/*
 * Measures an ImageView so that its drawable keeps its aspect ratio: a fitMode bit set chooses
 * whether the width, the height, or both bound the size. The constructor reads all settings once
 * from XML attributes into final fields. onMeasure first turns the incoming specs into content
 * limits by removing padding. It can then shrink those limits to a fraction of the nearest
 * ancestor whose id matches parentId. Finally it builds exact specs from the drawable's intrinsic
 * size and passes them to ImageView's own measurement.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Holds View.NO_ID when the attribute is absent, which turns off the ancestor cap.
     */
    private final int parentId;
    /**
     * Defaults to 1, and the ancestor cap is used only when this ratio or heightRatio differs from
     * 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, and each value is read only here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: 1 fits width, 2 fits height, both fit inside the box.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray is recycled only after every field has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int paddingXSum = getPaddingLeft() + getPaddingRight();
        int paddingYSum = getPaddingTop() + getPaddingBottom();

        // These are content limits without padding, and the final specs add the padding back.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingXSum;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingYSum;

        // Limit the size to a fraction of the ancestor view with the configured id
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is used as given. MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so they fall back to the ancestor's last
                        // measured size. Example: measured width 1000, widthRatio 0.8 and padding
                        // 20 give a cap of 780.
                        double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double maxPopupWidth = parentWidth * widthRatio - paddingXSum;
                        double maxPopupHeight = params.height > 0 ? (params.height * heightRatio - paddingYSum) : (parent.getMeasuredHeight() * heightRatio - paddingYSum);
                        // A cap of zero or less is ignored, so an ancestor that has not been
                        // measured yet does not shrink the view to nothing.
                        if (maxPopupWidth > 0 && maxWidth > maxPopupWidth) {
                            maxWidth = maxPopupWidth;
                        }
                        if (maxPopupHeight > 0 && maxHeight > maxPopupHeight) {
                            maxHeight = maxPopupHeight;
                        }
                    }
                    // The walk stops at the nearest ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                // The root's parent is the window, not a View, so the walk ends there.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if(d != null) {
            if(fitWidth && fitHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a negative value, and in that case
                // the view measures normally.
                if(intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double xScale = Math.abs(maxWidth / intrinsicWidth);
                    double yScale = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller scale keeps the image inside both limits. Example: limits of
                    // 300x300 and a 200x100 drawable give scales of 1.5 and 3, so 300x150 plus
                    // padding, and adding 0.5 rounds to the nearest pixel.
                    double minScale = Math.min(xScale, yScale);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * minScale + 0.5) + paddingXSum, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * minScale + 0.5) + paddingYSum, MeasureSpec.EXACTLY));

                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(fitWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if(intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Keeps the width spec's mode at the capped width and derives the height.
                    // Example: maxWidth 300 with 200x100 gives 150 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingXSum, widthMode), MeasureSpec.makeMeasureSpec((int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingYSum, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(fitHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Works like the width case with the axes swapped: maxHeight 200 with a
                    // 200x100 drawable gives a width of 400 plus padding, and the height spec
                    // keeps its original mode.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingXSum, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) maxHeight + paddingYSum, heightMode));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // A fitMode of 0 measures exactly like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
