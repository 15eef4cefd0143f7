/*
 * Applies a convolution to an image only through a native routine on the source and result byte
 * buffers; hasRenderScript reports false, so there is no RenderScript path.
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

class ConvolutionEffect extends MipmapEffect {

    ConvolutionEffect(EffectsContext context) {
        super(context);
    }

    protected ConvolutionEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        int paramFade = ((NumberParameter) params.get("fade")).getValue().intValue();
        // Bias and fade are truncated to int, while scaleFactor keeps its fraction as a float. The
        // cancellation token and task id provider are not passed on, so this call receives
        // neither.
        int paramBias = ((NumberParameter) params.get("bias")).getValue().intValue();
        float paramScaleFactor = ((NumberParameter) params.get("scaleFactor")).getValue().floatValue();

        EffectsWrapper.convolution4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), paramBias, paramFade, paramScaleFactor);
    }
}
