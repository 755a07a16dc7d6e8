package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio. Flags and ratios are read once in the constructor
 * and never change afterwards.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthEnabled;
    private final boolean heightEnabled;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * An ImageView that can size itself from the aspect ratio of its drawable. The auto-adjust
     * flags are 1 (derive the height from the width), 2 (derive the width from the height) or 3
     * (fit the drawable into both); without them it behaves like a normal ImageView. A reference
     * ancestor together with a width and height ratio can further limit the available size.
     *
     * @param context The context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * An ImageView that can size itself from the aspect ratio of its drawable. The auto-adjust
     * flags are 1 (derive the height from the width), 2 (derive the width from the height) or 3
     * (fit the drawable into both); without them it behaves like a normal ImageView. A reference
     * ancestor together with a width and height ratio can further limit the available size.
     *
     * @param context The context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // auto-adjust flags (1 = width, 2 = height)
        widthEnabled = (a.getInt(R.styleable.AspectRatioImageView_autoAdjust, 0) & 1) == 1;
        // The flags are a bit mask, so the value 3 sets both fields and selects the fit-into-both
        // branch in onMeasure.
        heightEnabled = (a.getInt(R.styleable.AspectRatioImageView_autoAdjust, 0) & 2) == 2;
        // -1 means no reference ancestor, and onMeasure checks for that exact value.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, and with both at 1 the reference limit is skipped entirely.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        int paddingH = this.getPaddingTop() + this.getPaddingBottom();
        // This is the content size left after padding. It can be negative when the padding is
        // larger than the spec size.
        double dW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double dH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // The limit applies only when an id is set and at least one ratio differs from 1.
        if ((referenceViewId != -1) && ((widthRatio != 1f) || (this.heightRatio != 1f))) {
            //check if we should resize
            View refView = null;
            // Only ancestors are searched, nearest first. Siblings or other views with the id are
            // never matched.
            // The top parent of an attached view is not a View (ViewRootImpl), so the loop stops at
            // the first parent that is not a View.
            for (ViewParent vp = this.getParent(); vp instanceof View; vp = vp.getParent()) {
                View parent = (View) vp;
                if (parent.getId() == referenceViewId) {
                    refView = parent;
                    break;
                }
            }
            if (refView != null) {
                ViewGroup.LayoutParams lp = refView.getLayoutParams();
                if (lp != null) {
                    double maxW = 0f;
                    // A fixed layout width is preferred. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the measured width, which is 0 if the
                    // ancestor has not been measured yet. For example, lp.width 400, widthRatio
                    // 0.5 and paddingW 20 give maxW 180.
                    if (lp.width > 0) {
                        maxW = widthRatio * (lp.width) - paddingW;
                    } else {
                        maxW = widthRatio * (refView.getMeasuredWidth()) - paddingW;
                    }
                    double maxH = 0f;
                    if (lp.height > 0) {
                        maxH = heightRatio * (lp.height) - paddingH;
                    } else {
                        maxH = heightRatio * (refView.getMeasuredHeight()) - paddingH;
                    }
                    // A non-positive limit is ignored, and the limit only ever shrinks the
                    // available size.
                    if ((maxW > 0) && (dW > maxW)) {
                        dW = maxW;
                    }
                    if ((maxH > 0) && (dH > maxH)) {
                        dH = maxH;
                    }
                }
            }

        }

        Drawable d = getDrawable();

        if (d != null) {
            if (widthEnabled && heightEnabled) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if ((w > 0) && (h > 0)) {
                    // The smaller scale keeps the drawable inside both sides. For example, a
                    // 200x100 drawable in 300x300 gives factor min(1.5, 3) = 1.5, so 300x150.
                    double factor = Math.min(Math.abs(dW / w), Math.abs(dH / h));
                    h = (int) (h * factor + 0.5f);
                    w = (int) (w * factor + 0.5f);
                    // Padding is added back because the EXACTLY specs cover the whole view,
                    // padding included.
                    w += paddingW;
                    h += paddingH;
                    int widthSpec = MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthEnabled) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // An intrinsic width of -1 or 0 means no usable ratio, so normal measuring
                // applies.
                if (w > 0) {
                    // Height follows width and rounds to nearest. For example, dW 300 with a
                    // 200x100 drawable gives 150, plus paddingH.
                    h = (int) ((dW * h / w) + 0.5f);
                    h += paddingH;
                    // The width spec passes through unchanged; only the height is forced.
                    int widthSpec = widthMeasureSpec;
                    int heightSpec = MeasureSpec.makeMeasureSpec((int) (h), MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightEnabled) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    w = (int) ((dH * w / h) + 0.5f);
                    w += paddingW;
                    int widthSpec = MeasureSpec.makeMeasureSpec((int) (w), MeasureSpec.EXACTLY);
                    int heightSpec = heightMeasureSpec;
                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
