/*
 * Runs the native pyramidnoisereduction4buf routine after scaling the integer parameters to
 * floats. There is no RenderScript path, so hasRenderScript reports false.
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

class NoiseReductionEffect extends MipmapEffect {

    NoiseReductionEffect(EffectsContext context) {
        super(context);
    }

    protected NoiseReductionEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskProvider) {

        final int denoising = ((NumberParameter) params.get("denoising")).getValue().intValue();
        final int details = ((NumberParameter) params.get("details")).getValue().intValue();
        // noise is read from the "saturation" key and later scaled into fnoise.
        final int noise = ((NumberParameter) params.get("saturation")).getValue().intValue();
        final int contrast = ((NumberParameter) params.get("contrast")).getValue().intValue();
        final int fade = ((NumberParameter) params.get("fade")).getValue().intValue();

        // denoising is divided by 10000 and the others by 100, so denoising 50 gives 0.005 and
        // details 50 gives 0.5. The float casts keep the division from truncating to zero.
        final float fdenoising = (float) denoising / 10000.0F;
        final float fdetails = (float) details / 100.0F;
        final float fnoise = (float) noise / 100.0F;
        final float fcontrast = (float) contrast / 100.0F;

        // The same fdenoising value fills both leading float slots, and fnoise is passed after
        // fcontrast.
        EffectsWrapper.pyramidnoisereduction4buf(source.getByteBuffer(),
                dest.getByteBuffer(),
                source.getWidth(),
                source.getHeight(),
                source.getWidth(),
                source.getHeight(),
                fdenoising,
                fdenoising,
                fdetails,
                fcontrast,
                fnoise,
                fade,
                true,
                nativeTaskProvider.start());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
