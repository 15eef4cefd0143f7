package com.telnevia.polygon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners, used for the enlarged photo of the chooser.
 */
public class CustomImageView extends ImageView {

    /**
     * Corner radius in pixels, shared by every instance; 0 draws square corners.
     */
    public static float cornerRadius = 0;

    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
