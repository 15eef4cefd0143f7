package com.telnevia.polygon.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar whose filled part runs from the middle of the track to the thumb, so a value on either
 * side of the middle reads as a strength toward that side: with max 1000, progress 200 fills from
 * 500 down to 200, progress 800 from 500 up to 800.
 */
public class TwoDirectionSeekbar extends SeekBar {
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoDirectionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The track and fill are drawn in onDraw; the base class draws only the thumb.
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        fillPaint.setColor(Color.rgb(0x00, 0xBC, 0xD4));
        fillPaint.setStrokeWidth(4 * density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        float middle = (left + right) / 2;
        float thumb = left + (right - left) * getProgress() / Math.max(1, getMax());
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(middle, y, thumb, y, fillPaint);
        super.onDraw(canvas);
    }
}
