// Stand-in for a small widget library that no registry serves: an ImageView that, when its bounds
// adjust, takes the side left free from the image's aspect ratio, growing past the image's own size.
package com.inthecheesefactory.thecheeselibrary.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    private boolean mAdjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (!mAdjustViewBounds || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            width = height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
        } else {
            height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        }
        setMeasuredDimension(width, height);
    }
}
