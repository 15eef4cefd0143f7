/*
 * Applies Effect14 at the integer "fade" percent, through RenderScript when isRenderScriptEnabled
 * allows it for this size and through the native buffer routine otherwise. On the RenderScript
 * path a fade of 100 copies the input unchanged.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class Effect14 extends MipmapEffect {

    Effect14(EffectsContext aContext) {
        super(aContext);
    }

    protected Effect14(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inData, ImageData outData, Map<String, Parameter<?>> aParams, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskIDProvider) {
        // Truncated to an int; both the RenderScript and the native path receive the same value.
        int value = ((NumberParameter) aParams.get("fade")).getValue().intValue();
        if (isRenderScriptEnabled(inData.getWidth(), inData.getHeight())) {
            applyEffect14OnAllocation(inData.getAllocation(getRenderScript()), outData.getAllocation(this.getRenderScript()), value, cancellationToken);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.effect144buf(inData.getByteBuffer(), outData.getByteBuffer(), inData.getWidth(), inData.getHeight(), inData.getWidth(), inData.getHeight(), value, true, nativeTaskIDProvider.start());
        }
    }

    /**
     * Only a fade of exactly 100 skips the script; every other value, even one outside 0 to 100,
     * is handed to it unchanged.
     */
    public void applyEffect14OnAllocation(Allocation input, Allocation output, int fade, CancellationToken cancellationToken) {
        int width = input.getType().getX();
        int height = input.getType().getY();

        if (fade == 100) {
            // Just copy input to output
            output.copy2DRangeFrom(0, 0, width, height, input, 0, 0);
        } else {
            getRsFactory().mScriptEffect14invoke_set_params_effect_14_foreach(input, output, fade, cancellationToken);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

}
