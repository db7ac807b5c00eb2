/*
 * A RelativeLayout that keeps a fixed width-to-height ratio, read from the aspectRate attribute
 * with a default of 1. When exactly one dimension is EXACTLY, the other is derived from it and
 * both are measured as EXACTLY.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FixedAspectRelativeLayout extends RelativeLayout {
    /**
     * Width divided by height.
     */
    private float mAspectRate;

    public FixedAspectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fw_FixedAspectRelativeLayout);
        mAspectRate = a.getFloat(R.styleable.fw_FixedAspectRelativeLayout_aspectRate, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // With width EXACTLY 300 and aspectRate 1.5, the height becomes 300 / 1.5 = 200, truncated
        // to an int. With height EXACTLY 200, the width becomes 300. If both or neither dimension
        // is exact, the specs are passed on unchanged.
        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            int h = (int) (MeasureSpec.getSize(widthMeasureSpec) / mAspectRate);
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            int w = (int) (MeasureSpec.getSize(heightMeasureSpec) * mAspectRate);
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
