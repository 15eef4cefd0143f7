/*
 * Renders a pastel look by combining the source image with a grayscale texture overlay. apply
 * reads four integer parameters and loads the overlay asset at the source's dimensions. It then
 * runs either the RenderScript path through applyPastelPerfectOnAllocation or the native
 * pastelperfect4buf path, depending on isRenderScriptEnabled for the image size. Both paths
 * receive the same overlay, which apply disposes once either one finishes.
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

class PastelEffect extends MipmapEffect {

    /**
     * Asset name, looked up under the "2048/" folder in apply.
     */
    private static final String OVERLAY_FILE_NAME = "texture_3_2048.jpg";

    PastelEffect(EffectsContext context) {
        super(context);
    }

    protected PastelEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) state.get("fade")).getValue().intValue();
        int lines = ((NumberParameter) state.get("lines")).getValue().intValue();
        int brightness = ((NumberParameter) state.get("brightness")).getValue().intValue();
        int contrast = ((NumberParameter) state.get("contrast")).getValue().intValue();

        // The overlay is requested at the source width and height, so its allocation and buffer
        // line up with the image being filtered.
        Bitmap overlayBmp = getContext().getBitmapFromAssets("2048/" + OVERLAY_FILE_NAME, src.getWidth(), src.getHeight());
        ImageData overlay = new ImageData(overlayBmp);
        if (isRenderScriptEnabled(src.getWidth(), src.getHeight())) {
            applyPastelPerfectOnAllocation(
                    src.getAllocation(getRenderScript()),
                    dst.getAllocation(getRenderScript()),
                    overlay.getAllocation(getRenderScript()),
                    lines, brightness, contrast, fade, cancellationToken);
            // finish blocks until queued RenderScript work is done, so dst holds the result before
            // apply returns and before the overlay is disposed.
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.pastelperfect4buf(
                    src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(),
                    overlay.getByteBuffer(), overlay.getWidth(), overlay.getHeight(), lines, brightness, contrast, fade,
                    true, taskIDProvider.start());
        }
        overlay.dispose();
    }

    public void applyPastelPerfectOnAllocation(Allocation src, Allocation dst, Allocation overlay, int lines, int brightness, int contrast, int fade, CancellationToken cancellationToken) {
        RSEffectFactory factory = getRsFactory();
        int w = src.getType().getX(), h = src.getType().getY();

        // A fade of 100 means the untouched source, so the pixels are copied and no gray
        // allocations are made.
        if (fade == 100) {
            dst.copy2DRangeFrom(0, 0, w, h, src, 0, 0);
        } else {
            // The overlay and the source are each reduced to a one-byte gray allocation, which the
            // pastel script reads alongside the color source. Both are created per call, so they
            // are destroyed afterward.
            Allocation scaledLine = factory.getAllocationElementU8(overlay.getType().getX(), overlay.getType().getY());
            factory.mScriptUtilsConvertToGrayforEach_root(overlay, scaledLine, cancellationToken);
            Allocation resizedLine = factory.getAllocationElementU8(w, h);
            factory.mScriptUtilsConvertToGrayforEach_root(src, resizedLine, cancellationToken);
            factory.mScriptPastelperfectinvoke_set_params_pastelperfect_foreach(src, dst, lines, brightness, contrast, fade, scaledLine, resizedLine, cancellationToken);
            scaledLine.destroy();
            resizedLine.destroy();
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
