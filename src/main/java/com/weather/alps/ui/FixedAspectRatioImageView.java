package com.weather.alps.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view whose height follows its width at a set aspect ratio (the measured height alone
 * until one is set).
 */
public class FixedAspectRatioImageView extends AppCompatImageView {
    private int ratioWidth;
    private int ratioHeight;

    public FixedAspectRatioImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * E.g. (4, 3): the height is three quarters of the width.
     */
    public void setAspectRatio(final int width, final int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratioWidth > 0 && ratioHeight > 0) {
            final int width = getMeasuredWidth();
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }
}
