/*
 * Applies the vintage kernel with an amount and a mode. It runs on RenderScript when
 * isRenderScriptEnabled accepts the image size and through native vintage4buf otherwise. Both
 * paths receive amount already scaled to a fraction, and both receive mode with the same +1
 * offset.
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

/**
 * Applies a vintage effect.
 */
class VintageEffect extends MipmapEffect {

    VintageEffect(EffectsContext context) {
        super(context);
    }

    protected VintageEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData, ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        // Converts a percent to a fraction: a parameter value of 50 becomes 0.5f and 100 becomes
        // 1.0f.
        float amount = ((NumberParameter) params.get("amount")).getValue().floatValue() / 100f;
        // The enum index plus one, so the first option is sent as mode 1.
        int mode = ((EnumParameter) params.get("mode")).getIndex() + 1;

        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyVintageOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), amount, mode, fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.vintage4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), amount, mode, fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    /**
     * amount arrives as a double, widened from the float computed in apply, and is cast back to
     * float for the script, so the value is unchanged.
     */
    public void applyVintageOnAllocation(Allocation inputAllocation, Allocation outputAllocation, double amount, int mode, int fade, CancellationToken token) {
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // Fade 100 bypasses the kernel and calls copy2DRangeFrom on the output with the size and the input.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            getRsFactory().mScriptVintageinvoke_set_params_vintage_foreach(inputAllocation, outputAllocation, (float) amount, mode, fade, token);
        }
    }
}
