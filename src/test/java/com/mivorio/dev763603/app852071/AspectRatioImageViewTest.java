/*
 * These Robolectric tests check how AspectRatioImageView measures itself. Each view comes from the
 * view helper with autoAdjust, referenceView and widthRatio attributes and a 200x100 drawable, so
 * the image ratio is 2:1. The first test measures a view that has no parent. The second places it
 * under a FrameLayout whose id matches referenceView and checks that the frame's size limits the
 * result. It then changes the frame's id and checks that the limit is gone.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The attribute values are strings as they would appear in layout XML; referenceView always
     * names android:id/text1.
     */
    private static AspectRatioImageView view(Activity activity, String flags, String widthRatio) {
        AspectRatioImageView v = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoAdjust, flags)
                .addAttribute(R.attr.referenceView, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        GradientDrawable d = new GradientDrawable();
        // The drawable's intrinsic size sets the 2:1 ratio the expected sizes follow.
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    @Test
    public void heightFollowsWidthFromTheDrawableRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView v = view(activity, "width", "1");
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        // An exact width of 300 with a 2:1 drawable gives 300 / 2 = 150 high, since the
        // unspecified height leaves the view free.
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorLimitsTheFitAndAMissingOneIsIgnored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(android.R.id.text1);
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 400));
        // The frame is 400x400 and the offered space 300x300.
        AspectRatioImageView v = view(activity, "width|height", "0.5");
        frame.addView(v);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        v.measure(spec, spec);
        // 200 is widthRatio 0.5 of the frame's 400 pixels, which is less than the offered 300, and
        // the 2:1 drawable then gives 100 high.
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window's root without a limit.
        frame.setId(android.R.id.text2);
        v.measure(spec, spec);
        // With no limit, the offered 300 is used and the height follows at 150.
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }
}
