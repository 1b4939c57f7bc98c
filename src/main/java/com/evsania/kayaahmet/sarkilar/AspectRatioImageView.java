package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep the aspect ratio of its drawable, adjusting
 * one or both dimensions as configured. The maximum size can be limited by the size of
 * a target ancestor view scaled by configurable ratios.
 */
@SuppressWarnings("WeakerAccess")
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Bit 1 of the adjust attribute enables width adjustment and bit 2 enables height
        // adjustment; the value 3 sets both.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no target view, which turns off the ancestor size limit.
        targetViewId = array.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);

        // These two ratios are used when a target view is specified. They scale the target
        // view's size to give the maximum size the image is allowed to have.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once all values are read.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the size of the padding
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();

        // Initialize maxW and maxH as the maximum size we are allowed to be
        double maxW = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double maxH = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // If a target view and a ratio are set, look for the target among the ancestors
        // of this view and limit maxW and maxH to its size scaled by the ratios.
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = getParent() instanceof View ? (View) getParent() : null;
            while (p != null) {
                if (p.getId() == targetViewId) {

                    // This is the target view, try to get its size restrictions
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size takes precedence over the measured size. Example: a
                        // width of 400 with ratio 0.5 and padding 20 gives 180.
                        double testW = lp.width > 0 ? lp.width : p.getMeasuredWidth();
                        testW *= widthRatio; // Adjust it based on the requested ratio
                        testW -= paddingW;

                        double testH = lp.height > 0 ? lp.height : p.getMeasuredHeight();
                        testH *= heightRatio; // Adjust it based on the requested ratio
                        testH -= paddingH;

                        // Only use the target's size when it is positive, otherwise keep
                        // what was provided to us.
                        if (testW > 0 && maxW > testW) {
                            maxW = testW;
                        }
                        if (testH > 0 && maxH > testH) {
                            maxH = testH;
                        }
                    }
                    // The search stops at the nearest ancestor with the id, whether or not it had
                    // layout params.
                    break;
                }

                p = p.getParent() instanceof View ? (View) p.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();

                if (intrinsicW > 0 && intrinsicH > 0) {
                    // The smaller scale keeps both sides within bounds. Example: max 300x300 with
                    // an intrinsic size of 600x200 gives scale 0.5, so 300x100.
                    double scale = Math.min(Math.abs(maxW / intrinsicW), Math.abs(maxH / intrinsicH));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((scale * intrinsicW) + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((scale * intrinsicH) + 0.5) + paddingH, MeasureSpec.EXACTLY));
                } else {
                    // Unknown dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicW = d.getIntrinsicWidth();

                if (intrinsicW > 0) {
                    // The width spec is kept and the height is derived from maxW. Example: maxW
                    // 200 with an intrinsic size of 100x50 gives a height of 100.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxW * d.getIntrinsicHeight() / intrinsicW) + paddingH,
                                    MeasureSpec.EXACTLY));
                } else {
                    // Unknown dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicH = d.getIntrinsicHeight();

                if (intrinsicH > 0) {
                    // The height spec is kept and the width is derived from maxH using the
                    // intrinsic ratio, rounded half up.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxH * d.getIntrinsicWidth() / intrinsicH) + paddingW,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Unknown dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No dimension to adjust
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Dimensions unknown until we get an image
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
