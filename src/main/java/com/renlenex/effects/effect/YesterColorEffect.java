/*
 * Applies the yestercolor kernel and can then paint opaque rounded corners in a chosen color over
 * the result. On RenderScript the kernel gets the input, a grayscale copy and a downscaled
 * grayscale bitmap. Otherwise native yestercolor4buf handles everything, taking roundCorner as an
 * int, while the RenderScript path takes roundCorner != 0. Corners are always drawn after the
 * image content, so they sit on top.
 */
package com.renlenex.effects.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.ColorParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Applies a yester color effect with optional rounded corners.
 */
class YesterColorEffect extends MipmapEffect {

    YesterColorEffect(EffectsContext context) {
        super(context);
    }

    protected YesterColorEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData, ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        int color = ((ColorParameter) params.get("color")).getValue();
        int roundCorner = ((NumberParameter) params.get("roundCorner")).getValue().intValue();

        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyYesterColorOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), color, (roundCorner != 0), fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.yestercolor4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), color, roundCorner, fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    private void applyYesterColorOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int color, boolean roundCorner, int fade, CancellationToken token) {
        final RSEffectFactory rs = getRsFactory();
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // Fade 100 skips the kernel and calls copy2DRangeFrom on the output with the input, but corners are
        // still drawn when requested.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
            //round corners
            if (roundCorner) {
                // The radius is one fourteenth of the shorter side, so a 1400x700 image gives 50.
                // The OR sets the alpha byte to 0xFF, so the corners are opaque whatever alpha the
                // color parameter had.
                drawRoundCorners(outputAllocation, (Math.min(width, height) / 14f), (0xFF << 24) | color);
            }
        } else {
            // A one-byte-per-pixel buffer the same size as the input, filled by the
            // convert-to-gray script below.
            Allocation throughGrayAllocation = rs.getAllocationElementUnsigned_8Pixel_A(width, height);

            rs.mScriptUtilsConvertToGrayforEach_root(inputAllocation, throughGrayAllocation, token);

            Bitmap srcBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            throughGrayAllocation.copyTo(srcBitmap);
            // Each side is clamped to 640 independently, so the aspect ratio is not kept:
            // 1920x1080 becomes 640x640, while 500x300 keeps its size. Filtering is off.
            Bitmap gaussianedBitmap = Bitmap.createScaledBitmap(srcBitmap, Math.min(width, 640), Math.min(height, 640), false);
            srcBitmap.recycle();

            Allocation gaussianedAllocation = rs.getAllocationFromBitmap(gaussianedBitmap);

            gaussianedBitmap.recycle();

            rs.mScriptYestercolorinvoke_set_params_yestercolor_foreach(inputAllocation, outputAllocation, fade, throughGrayAllocation, gaussianedAllocation, token);

            // Both temporary allocations are destroyed right after the kernel call, so neither
            // outlives this method.
            throughGrayAllocation.destroy();
            gaussianedAllocation.destroy();

            //round corners
            if (roundCorner) {
                drawRoundCorners(outputAllocation, (Math.min(width, height) / 14f), (0xFF << 24) | color);
            }
        }
    }

    /**
     * Fills four corner regions in color on an ARGB_8888 bitmap the size of the allocation. Each
     * region is bounded by the image corner, a straight segment of length radius along the top or
     * bottom edge, and a quarter arc of a circle of that radius. The bitmap is passed to the
     * allocation's b before drawing and to its a afterwards, then recycled.
     */
    private void drawRoundCorners(final Allocation allocation, final float radius, final int color) {
        final int width = allocation.getType().getX();
        final int height = allocation.getType().getY();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        allocation.copyTo(bmp);

        final Canvas canvas = new Canvas(bmp);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // arcTo takes a bounding rectangle, so the box side is twice the radius. With radius 50,
        // each arc sits in a 100x100 square at its corner.
        float arcRadius = 2 * radius;

        //LEFT-TOP
        path.moveTo(0, 0);
        path.lineTo(radius, 0);
        path.arcTo(new RectF(0, 0, arcRadius, arcRadius), -90, -90);
        // Each corner is its own closed subpath that starts at the corner point, so close() joins
        // the arc's end back to that corner.
        path.close();

        //RIGHT-TOP
        path.moveTo(width, 0);
        path.lineTo(width - radius, 0);
        path.arcTo(new RectF(width - arcRadius, 0, width, arcRadius), -90, 90);
        path.close();

        //LEFT-BOTTOM
        path.moveTo(0, height);
        path.lineTo(radius, height);
        path.arcTo(new RectF(0, height - arcRadius, arcRadius, height), 90, 90);
        path.close();

        //RIGHT-BOTTOM
        path.moveTo(width, height);
        path.lineTo(width - radius, height);
        path.arcTo(new RectF(width - arcRadius, height - arcRadius, width, height), 90, -90);
        path.close();

        canvas.drawPath(path, paint);

        allocation.copyFrom(bmp);

        bmp.recycle();
    }
}
