/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio inside the space the
 * parent offers, minus padding. The constructor reads the attributes once. They decide which sides
 * are fitted and whether the space is first capped to a fraction of an ancestor, found by id while
 * walking up the view tree. onMeasure then does one of three things: it scales both sides by the
 * smaller fit factor, fixes one side and derives the other, or leaves measuring to the stock
 * ImageView.
 */
package com.draderen.exidofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales the drawable to fit the space, optionally capped to a fraction of a chosen ancestor's
 * size. The adjust attribute is a bit set: 1 fits width, 2 fits height, 3 fits both.
 */
public class AspectRatioImageView extends ImageView {

    final private double heightRatio;
    final private double widthRatio;
    final private boolean adjustToWidth;
    final private boolean adjustToHeight;
    /**
     * Resource id of the ancestor used for the cap; -1 means none was set, and the ancestor walk
     * is skipped.
     */
    final private int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

        // Both flags come from the same adjust value, so 3 sets both bits and 0 leaves plain
        // ImageView measuring.
        adjustToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        // Both ratios default to 1.0; if both stay 1.0, the ancestor cap is skipped even when
        // parentView is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every value has been copied into the final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the mode, so a small or zero size can turn these negative
        // once padding is taken off.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the given ancestor view's size
        if (this.parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View)getParent();
            while (parent != null)
                if (parent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth = 0, parentHeight = 0;
                        // A fixed layout size wins; for MATCH_PARENT or WRAP_CONTENT (negative
                        // values) the ancestor's measured size is used, which during this pass may
                        // still hold an earlier pass's value.
                        if (params.width > 0)
                            parentWidth = params.width;
                        else
                            parentWidth = parent.getMeasuredWidth();
                        if (params.height > 0)
                            parentHeight = params.height;
                        else
                            parentHeight = parent.getMeasuredHeight();
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 give a
                        // cap of 480. The cap only lowers maxWidth, and a cap of zero or less is
                        // ignored.
                        parentWidth *= this.widthRatio;
                        parentWidth -= paddingWidth;
                        parentHeight *= this.heightRatio;
                        parentHeight -= paddingHeight;
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }
                    break;
                } else
                    // The window root's parent is no View: the walk ends there.
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (this.adjustToWidth && this.adjustToHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1 and gives no ratio, so the normal
                // measuring is used.
                if (dWidth <= 0 || dHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller factor keeps both sides inside the box. A 200x100 drawable in
                // 300x300 gives min(1.5, 3.0) = 1.5, so 300x150 exactly; abs keeps a negative max
                // from making a negative size.
                double ratio = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(dWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(dHeight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                );
            } else if (this.adjustToWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double dHeight = d.getIntrinsicHeight();
                // Height follows width: 400 wide for a 200x100 drawable gives 100*400/200 + 0.5 =
                // 200.5, truncated to 200, so the 0.5 rounds to nearest. Width keeps the parent's
                // mode.
                double newHeight = dHeight * maxWidth / dWidth + 0.5;
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)maxWidth + paddingWidth, widthMode),
                    MeasureSpec.makeMeasureSpec((int)newHeight + paddingHeight, MeasureSpec.EXACTLY)
                );
            } else if (this.adjustToHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double dWidth = d.getIntrinsicWidth();
                // Mirror of the width case: width is derived and forced EXACTLY, while height
                // keeps the parent's mode.
                double newWidth = dWidth * maxHeight / dHeight + 0.5;
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)newWidth + paddingWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)maxHeight + paddingHeight, heightMode)
                );
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
