package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/** An ImageView that is square (width == height) based on available width, capped at maxSize when positive. */
public final class SquareImageView extends ImageView {
    public final int maxSize;

    public SquareImageView(int maxSize, Activity context) {
        super(context);
        this.maxSize = maxSize;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // A zero width falls back to maxSize, and a positive maxSize then caps the result. For
        // example, width 300 with maxSize 200 gives 200×200. The height spec is ignored.
        int sz = widthSize > 0 ? widthSize : this.maxSize;
        if (this.maxSize > 0) sz = Math.min(sz, this.maxSize);
        this.setMeasuredDimension(sz, sz);
    }
}
