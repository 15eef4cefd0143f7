/*
 * Runs only the native water4buf filter, passing a center point, a radius, a rescaled wave value
 * and a phase. hasRenderScript reports false and there is no RenderScript branch. As a result, the
 * token and taskIDProvider go unused, and no fade is read.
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

/**
 * Simulates water waves spreading around a point.
 */
class WaterEffect extends MipmapEffect {

    WaterEffect(EffectsContext context) {
        super(context);
    }

    protected WaterEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData, ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int x = ((NumberParameter) params.get("x")).getValue().intValue();
        int y = ((NumberParameter) params.get("y")).getValue().intValue();
        int raduis = ((NumberParameter) params.get("radius")).getValue().intValue();
        int tempWave = ((NumberParameter) params.get("wave")).getValue().intValue();
        int tempWaveMin = ((NumberParameter) params.get("wave")).getMinValue().intValue();
        int tempWaveMax = ((NumberParameter) params.get("wave")).getMaxValue().intValue();
        int phase = ((NumberParameter) params.get("phase")).getValue().intValue();
        // The wave slider is remapped from its own min..max range onto 2..30 before it reaches
        // native code.
        float wave = waveValue(tempWave, tempWaveMin, tempWaveMax, 2f, 30f);
        EffectsWrapper.water4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), x, y, raduis, wave, phase);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    /**
     * Linear remap. With oldMin 0, oldMax 100 and val 50, the result is (50-0)/100*(30-2)+2 = 16.
     * If oldMin equals oldMax, the float division yields NaN or infinity instead of throwing.
     */
    private float waveValue(float val, float oldMin, float oldMax, float newMin, float newMax) {
        return (val - oldMin) / (oldMax - oldMin) * (newMax - newMin) + newMin;
    }
}
