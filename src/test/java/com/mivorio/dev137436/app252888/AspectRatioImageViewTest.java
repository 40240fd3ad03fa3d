/*
 * Tests how AspectRatioImageView caps one side at a fraction of an ancestor's size while keeping
 * the drawable's proportions. measure builds a real activity and gives the view attributes as a
 * layout would. It sizes a GradientDrawable, puts the view in a 300x300 frame with the id
 * scrollview and idles the main looper so layout runs. The tests cap first the width, then the
 * height, at half of 300, then name an id no ancestor has so no cap applies.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView measured in a shown activity's window, with its attributes as a layout sets them. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** The image fills a 300x300 frame (id scrollview); its cap is half the side named by ratioAttr of the ancestor parentId. */
    private AspectRatioImageView measure(String fitMode, int ratioAttr, String parentId, int drawableWidth, int drawableHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ratioAttr is set to 0.5 whichever side it names, and parentId is given as an "@id/..."
        // reference, as in XML.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(ratioAttr, "0.5")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        // The drawable's intrinsic size sets the aspect ratio the view keeps.
        drawable.setSize(drawableWidth, drawableHeight);
        image.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.scrollview);
        // MATCH_PARENT asks for the whole 300x300, so any smaller size comes from the view's own
        // capping.
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame, new ViewGroup.LayoutParams(300, 300));
        // Idling the main looper runs the pending layout pass; before it the measured sizes are
        // still 0.
        shadowOf(Looper.getMainLooper()).idle();
        return image;
    }

    @Test
    public void aCappedSideKeepsTheDrawablesAspectRatio() {
        // fitWidth with a 200x100 drawable: the width is capped at 0.5 * 300 = 150, and the height
        // follows as 150 * 100 / 200 = 75.
        AspectRatioImageView wide = measure("fitWidth", R.attr.widthRatio, "@id/scrollview", 200, 100);
        assertEquals(150, wide.getMeasuredWidth());
        assertEquals(75, wide.getMeasuredHeight());
        // fitHeight with a 100x200 drawable: the height is capped at 150, and the width follows as
        // 150 * 100 / 200 = 75.
        AspectRatioImageView tall = measure("fitHeight", R.attr.heightRatio, "@id/scrollview", 100, 200);
        assertEquals(75, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());
    }

    @Test
    public void anIdNoAncestorCarriesLeavesTheSizeUncapped() {
        // title_text belongs to no ancestor, so the width stays at the frame's 300 and the 2:1
        // drawable gives a height of 150.
        AspectRatioImageView image = measure("fitWidth", R.attr.widthRatio, "@id/title_text", 200, 100);
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }
}
