/*
 * Runs a vignette pass driven by a color, a size and a mode. It uses the vignette RenderScript
 * kernel when isRenderScriptEnabled allows the image size and native vignette4buf otherwise. The
 * parameters are read once in apply and passed unchanged to whichever path runs.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.ColorParameter;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Adds a vignetting effect to the image.
 */
class VignetteEffect extends MipmapEffect {

    VignetteEffect(EffectsContext context) {
        super(context);
    }

    protected VignetteEffect(Parcel in) {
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
        // The "size" parameter becomes radius and reaches both paths as is, with no scaling.
        int radius = ((NumberParameter) params.get("size")).getValue().intValue();
        // The enum index is shifted by one, so the first mode option reaches the kernels as 1, not
        // 0.
        int mode = ((EnumParameter) params.get("mode")).getIndex() + 1;

        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyVignetteOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), color, radius, mode, fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.vignette4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), color, radius, mode, fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    /**
     * Unlike the other effects here, this kernel also receives the width and height read from the
     * input allocation as explicit arguments.
     */
    public void applyVignetteOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int color, int radius, int mode, int fade, CancellationToken token) {
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // Fade 100 bypasses the kernel; a is called on the output with the size and the input
        // instead.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            getRsFactory().mScriptVignetteinvoke_set_params_vignette_foreach(inputAllocation, outputAllocation, color, radius, mode, fade, width, height, token);
        }
    }
}
