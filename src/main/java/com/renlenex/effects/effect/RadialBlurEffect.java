/*
 * Applies a radial blur around a chosen center through the native radialblur4buf; there is no
 * RenderScript path. The blur parameter is rescaled from its own range onto 1..20, and the same
 * bounds are passed to the native call.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class RadialBlurEffect extends MipmapEffect {

    RadialBlurEffect(EffectsContext context) {
        super(context);
    }

    protected RadialBlurEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        float radialBlurValue = ((NumberParameter) state.get("blur")).getValue().floatValue();
        float min = ((NumberParameter) state.get("blur")).getMinValue().floatValue();
        float max = ((NumberParameter) state.get("blur")).getMaxValue().floatValue();
        // With a parameter range of 0..100, a value of 50 maps to 0.5 * 19 + 1 = 10.5.
        radialBlurValue = mapValue(radialBlurValue, min, max, 1, 20);

        int centerX = ((NumberParameter) state.get("centerX")).getValue().intValue();
        // Center values are truncated to ints and passed on as read, with no scaling to the image
        // size.
        int centerY = ((NumberParameter) state.get("centerY")).getValue().intValue();
        EffectsWrapper.radialblur4buf(src.getByteBuffer(), dst.getByteBuffer(),
                src.getWidth(), src.getHeight(),
                src.getWidth(), src.getHeight(),
                radialBlurValue, 1, 20, centerX, centerY, true, taskIDProvider.start());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    private float mapValue(float value, float oldMin, float oldMax, float newMin, float newMax) {
        // Linear remap: the value's fraction of the old span is laid onto the new span and offset
        // by newMin.
        return (value - oldMin) / (oldMax - oldMin) * (newMax - newMin) + newMin;
    }
}
