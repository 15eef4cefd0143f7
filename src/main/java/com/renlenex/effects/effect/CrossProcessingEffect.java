/*
 * Applies a cross-processing color treatment using contrast, amount, mode and fade from the
 * parameter map. apply scales contrast and amount into fractions and makes the mode one-based. It
 * sends the values to the RenderScript kernel in applyCrossProcessingOnAllocation or to a native
 * routine on byte buffers, chosen from the source size.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class CrossProcessingEffect extends MipmapEffect {

    CrossProcessingEffect(EffectsContext context) {
        super(context);
    }

    protected CrossProcessingEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        // Contrast and amount are divided by 100, so a setting of 50 arrives as 0.5f on both
        // paths.
        float contrast = ((NumberParameter) params.get("contrast")).getValue().floatValue()/100.0F;
        float amount = ((NumberParameter) params.get("amount")).getValue().floatValue()/100.0F;
        // The zero-based enum index is shifted up by one, so the first mode is sent as 1.
        int mode = ((EnumParameter) params.get("mode")).getIndex()+1;

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyCrossProcessingOnAllocation(source.getAllocation(getRenderScript()), result.getAllocation(getRenderScript()), contrast, amount, mode, fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.crossprocessing4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), contrast, amount, mode, fade, true, idProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    /**
     * Contrast and amount are widened to double here and narrowed back to float before the kernel
     * call, so a float such as 0.5f reaches the kernel unchanged. Fade alone decides whether the
     * kernel runs.
     */
    public void applyCrossProcessingOnAllocation(Allocation in, Allocation out, double contrast, double amount, int mode,int fade, CancellationToken token) {
        final int width = in.getType().getX();
        final int height = in.getType().getY();
        if (fade == 100) {
            out.copy2DRangeFrom(0, 0, width, height, in, 0, 0);
        } else {
            getRsFactory().mScriptCrossprocessinginvoke_set_params_crossprocessing_foreach(in, out, (float)contrast, (float)amount, mode, fade, token);
        }
    }

}
