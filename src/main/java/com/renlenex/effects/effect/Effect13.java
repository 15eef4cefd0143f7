/*
 * Applies Effect13 at the integer "fade" percent, through RenderScript when isRenderScriptEnabled
 * allows it for this size and through the native buffer routine otherwise. On the RenderScript
 * path a value of 100 copies the input unchanged.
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

class Effect13 extends MipmapEffect {

    Effect13(EffectsContext aContext) {
        super(aContext);
    }

    protected Effect13(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inData, ImageData outData, Map<String, Parameter<?>> aParams, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskIDProvider) {
        // Truncated to an int; both the RenderScript and the native path receive the same value.
        int value = ((NumberParameter) aParams.get("fade")).getValue().intValue();
        if (isRenderScriptEnabled(inData.getWidth(), inData.getHeight())) {
            applyEffect13OnAllocation(inData.getAllocation(getRenderScript()), outData.getAllocation(this.getRenderScript()), value, cancellationToken);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.effect134buf(inData.getByteBuffer(), outData.getByteBuffer(), inData.getWidth(), inData.getHeight(), inData.getWidth(), inData.getHeight(), value, true, nativeTaskIDProvider.start());

        }
    }

    /**
     * Any percent other than exactly 100 goes straight to the single script; values such as 99 or
     * 150 are passed on without checks.
     */
    public void applyEffect13OnAllocation(Allocation input, Allocation output, int percents, CancellationToken cancellationToken) {

        int width = input.getType().getX();
        int height = input.getType().getY();
        if (percents == 100) { // 100% no effect. Copy input to output and return
            output.copy2DRangeFrom(0, 0, width, height, input, 0, 0);
            return;
        }
        getRsFactory().mScriptEffect13invoke_set_params_effect_13_foreach(input, output, percents, cancellationToken);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

}
