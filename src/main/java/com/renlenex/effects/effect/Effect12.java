/*
 * Applies Effect12 at the integer "fade" percent, through RenderScript when isRenderScriptEnabled
 * allows it for the input size and through the native buffer routine otherwise. On the
 * RenderScript path a fade of 100 copies the input unchanged; any other value runs an unsharp
 * mask, then shadows and highlights in place, then a final script.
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

class Effect12 extends MipmapEffect {

    Effect12(EffectsContext aContext) {
        super(aContext);
    }

    protected Effect12(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inData, ImageData outData, Map<String, Parameter<?>> aParams, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskIDProvider) {
        // The fade value is truncated to an int before either path uses it.
        int fade_percent = ((NumberParameter) aParams.get("fade")).getValue().intValue();
        if (isRenderScriptEnabled(inData.getWidth(), inData.getHeight())) {
            applyEffect12OnAllocation(inData.getAllocation(getRenderScript()), outData.getAllocation(this.getRenderScript()), fade_percent, cancellationToken);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.effect124buf(inData.getByteBuffer(), outData.getByteBuffer(), inData.getWidth(), inData.getHeight(), inData.getWidth(), inData.getHeight(), fade_percent, true, nativeTaskIDProvider.start());
        }
    }

    public void applyEffect12OnAllocation(Allocation input, Allocation output, int fade_percent, CancellationToken cancellationToken) {

        RSEffectFactory rsEffectFactory = getRsFactory();
        int width = input.getType().getX();
        int height = input.getType().getY();
        if (fade_percent == 100) { // 100% no effect. Copy input to output and return
            output.copy2DRangeFrom(0, 0, width, height, input, 0, 0);
            return;
        }
        // Order matters: the unsharp mask writes output, shadows and highlights then runs in place
        // on output, and the final script receives both the original input and that processed
        // output together with the fade percent.
        rsEffectFactory.unsharpMask(input, output, 77, 0.09f, cancellationToken);
        rsEffectFactory.pstShadowsAndHighlights(output, output, 2.69f, 8.11f, 1.98f, 4.94f, 30, 10, cancellationToken);
        rsEffectFactory.mScriptEffect12invoke_set_params_effect_12_foreach(input, output, fade_percent, cancellationToken);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

}
