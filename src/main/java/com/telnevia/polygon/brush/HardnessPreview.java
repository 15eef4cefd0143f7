/*
 * A view that draws a centred white circle, blurred to preview brush hardness.
 */
package com.telnevia.polygon.brush;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HardnessPreview extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HardnessPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setColor(Color.WHITE);
        this.paint.setAlpha(255);
    }

    public void setHardness(float hardness) {
        // The blur radius falls as hardness rises and scales with view width: at width 500,
        // hardness 50 gives 51 and hardness 100 gives 1, and the +1 keeps the radius positive at
        // full hardness. Before layout the width is 0, so the radius is 1.
        this.paint.setMaskFilter(new BlurMaskFilter((100.0f - hardness) * (getWidth() / 500.0f) + 1.0f, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 4, this.paint);
        super.onDraw(canvas);
    }
}
