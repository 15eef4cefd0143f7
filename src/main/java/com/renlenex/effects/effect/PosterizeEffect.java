/*
 * Reduces the image to a limited number of color levels, optionally smoothing it first. apply maps
 * the colors parameter onto 2..255 and picks either the RenderScript path in
 * applyPosterizeOnAllocation or the native posterize4buf. The RenderScript path builds a 50x50
 * thumbnail of the source as an extra input and blurs or copies src into dst according to details.
 * It then runs the posterize script and blends back toward the source by the fade amount.
 */
package com.renlenex.effects.effect;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class PosterizeEffect extends MipmapEffect {

    PosterizeEffect(EffectsContext context) {
        super(context);
    }

    protected PosterizeEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken,  EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) state.get("fade")).getValue().intValue();
        int details = ((NumberParameter) state.get("details")).getValue().intValue();
        float colors = ((NumberParameter) state.get("colors")).getValue().floatValue();
        float minColors = ((NumberParameter) state.get("colors")).getMinValue().floatValue();
        float maxColors = ((NumberParameter) state.get("colors")).getMaxValue().floatValue();
        // Linear map from the parameter's own range: the minimum gives 2, the maximum gives 255,
        // and the midpoint gives 128.5, which is truncated to 128 by the cast.
        float realColors = (colors - minColors) / (maxColors - minColors) * 253f + 2;

        if (isRenderScriptEnabled(src.getWidth(), src.getHeight())) {
            applyPosterizeOnAllocation(
                    src.getAllocation(getRenderScript()), dst.getAllocation(getRenderScript()),
                    (int) realColors, details, fade,
                    cancellationToken);
            // Waits for queued RenderScript work, so dst is complete when apply returns.
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.posterize4buf(
                    src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(),
                    (int) realColors, details, fade, true, taskIDProvider.start());
        }
    }

    public void applyPosterizeOnAllocation(Allocation src, Allocation dst, int colors, int details, int fade, CancellationToken cancellationToken) {
        RSEffectFactory factory = getRsFactory();
        int w = src.getType().getX(), h = src.getType().getY();

        if (fade == 100) {
            dst.copy2DRangeFrom(0, 0, w, h, src, 0, 0);
        } else {
            Bitmap resizedCurve;
            final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            src.copyTo(bmp);

            // Unfiltered 50x50 copy of the source, passed to the posterize script as
            // curveAllocation. The full-size bitmap is recycled at once to free its memory.
            resizedCurve = Bitmap.createScaledBitmap(bmp, 50, 50, false);
            bmp.recycle();
            Allocation curveAllocation = factory.getAllocationFromBitmap(resizedCurve);
            resizedCurve.recycle();

            if (details < 100) {
                int min = Math.min(w, h);
                // Blur size grows with the smaller side and the missing detail; forced to be odd
                int blurSize = min * (100 - details) / 2000;
                blurSize = blurSize | 1;
                // Example: a 1000x800 image with details 50 gives 800 * 50 / 2000 = 20, which
                // becomes 21; a result of 0 becomes 1.
                factory.multiBoxConvolve(src, dst, blurSize, 2, cancellationToken);
            } else {
                // At full detail the posterize script starts from an unblurred copy of the source.
                dst.copy2DRangeFrom(0, 0, w, h, src, 0, 0);
            }

            factory.mScriptPosterizeinvoke_set_params_posterize_foreach(src, dst, colors, curveAllocation, cancellationToken);
            curveAllocation.destroy();

            if (fade != 0) {
                // Example: fade 40 gives 60 * 255 / 100 = 153.
                factory.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(src, dst, (100 - fade) * 255 / 100, cancellationToken);
            }
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
