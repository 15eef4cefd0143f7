/*
 * Draws contour lines over an image, taking lines, brightness, contrast and fade from the
 * parameter map. apply chooses by source size between two paths. applyContoursOnAllocation runs a
 * grayscale conversion and then the contours kernel on RenderScript allocations. The other path is
 * a native routine on the byte buffers that gets the same four values.
 */
package com.renlenex.effects.effect;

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

class ContoursEffect extends MipmapEffect {

    ContoursEffect(EffectsContext context) {
        super(context);
    }

    protected ContoursEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        // All four keys must map to NumberParameter values; whatever number they hold is truncated
        // to int.
        int paramFade = ((NumberParameter) params.get("fade")).getValue().intValue();
        int paramLines = ((NumberParameter) params.get("lines")).getValue().intValue();
        int paramBrightness = ((NumberParameter) params.get("brightness")).getValue().intValue();
        int paramContrast = ((NumberParameter) params.get("contrast")).getValue().intValue();
        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyContoursOnAllocation(source.getAllocation(getRenderScript()), result.getAllocation(getRenderScript()), paramLines, paramBrightness, paramContrast, paramFade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            // The source width and height fill both size pairs that the routine takes.
            EffectsWrapper.contours4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), paramLines, paramBrightness, paramContrast, paramFade, true, idProvider.start());
        }
    }

    public void applyContoursOnAllocation(Allocation in, Allocation out, int paramLines, int paramBrightness, int paramContrast, int paramFade, CancellationToken token) {
        final RSEffectFactory rsEffectFactory = getRsFactory();
        final int width = in.getType().getX();
        final int height = in.getType().getY();

        // A fade of exactly 100 bypasses both kernels and allocates no gray buffer.
        if (paramFade == 100) {
            out.copy2DRangeFrom(0, 0, width, height, in, 0, 0);
        } else {
            // The gray allocation lives only for this call: it is filled from in, handed to the
            // contours kernel along with in and out, then destroyed.
            final Allocation gray = rsEffectFactory.getAllocationElementU8(width, height);
            rsEffectFactory.mScriptUtilsConvertToGrayforEach_root(in, gray, token);
            rsEffectFactory.mScriptContoursinvoke_set_params_contours_foreach(in, out, paramLines, paramBrightness, paramContrast, paramFade, gray, token);
            gray.destroy();
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
