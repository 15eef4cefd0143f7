/*
 * Recolors an image with a cross-process look chosen by a mode and blended by fade. apply turns
 * the selected mode into a one-based number. It then picks by source size either the RenderScript
 * kernel in applyCrossProcessOnAllocation or a native routine on byte buffers.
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

class CrossProcessEffect extends MipmapEffect {

    CrossProcessEffect(EffectsContext context) {
        super(context);
    }

    protected CrossProcessEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        int paramFade = ((NumberParameter) params.get("fade")).getValue().intValue();
        // The enum index is zero-based, but both paths take a one-based mode, so index 0 is sent
        // as 1 and index 2 as 3.
        int paramMode = ((EnumParameter) params.get("mode")).getIndex() + 1;

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyCrossProcessOnAllocation(source.getAllocation(getRenderScript()), result.getAllocation(getRenderScript()), paramMode, paramFade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.crossprocess4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), paramMode, paramFade, true, idProvider.start());
        }
    }

    public void applyCrossProcessOnAllocation(Allocation in, Allocation out, int paramMode, int paramFade, CancellationToken token) {
        final int width = in.getType().getX();
        final int height = in.getType().getY();

        // Only a fade of exactly 100 skips the kernel; any other value, including values above
        // 100, reaches it unchanged.
        if (paramFade == 100) {
            out.copy2DRangeFrom(0, 0, width, height, in, 0, 0);
        } else {
            getRsFactory().mScriptCrossprocessinvoke_set_params_crossprocess_foreach(in, out, paramMode, paramFade, token);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
