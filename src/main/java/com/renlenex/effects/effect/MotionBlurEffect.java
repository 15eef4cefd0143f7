/*
 * Applies the motion-blur effect, with optional colorizing, for the effect pipeline. apply reads
 * eight numeric parameters and then takes one of two paths. When the base class enables
 * RenderScript for the image size, it runs RenderScript kernels through
 * applyMotionBlurOnAllocation. Otherwise it passes the byte buffers to the native motionblur4buf
 * routine. Both paths write into dest.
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

class MotionBlurEffect extends MipmapEffect {
    MotionBlurEffect(EffectsContext context) {
        super(context);
    }

    protected MotionBlurEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params,
                         CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskProvider) {

        // A missing key yields null and ends in a NullPointerException at getValue.
        final int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        final int distance = ((NumberParameter) params.get("distance")).getValue().intValue();
        final int angle = ((NumberParameter) params.get("angle")).getValue().intValue();
        final int noiseCorrection = ((NumberParameter) params.get("noise")).getValue().intValue();
        final boolean colorize = ((NumberParameter) params.get("colorize")).getBooleanValue();
        final int hue = ((NumberParameter) params.get("hue")).getValue().intValue();
        final int saturation = ((NumberParameter) params.get("saturation")).getValue().intValue();
        final int value = ((NumberParameter) params.get("value")).getValue().intValue();

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            Allocation binput = source.getAllocation(getRenderScript());
            Allocation boutput = dest.getAllocation(getRenderScript());
            // The allocation method takes value before saturation, while the native call below
            // takes saturation before value.
            applyMotionBlurOnAllocation(binput, boutput, distance, angle, colorize, hue, value, saturation, noiseCorrection, fade, cancellationToken);
            this.getRsFactory().getRenderScript().finish();
        } else {
            // Native fallback: the source width and height fill both dimension pairs, followed by
            // the trailing flag and the value from nativeTaskProvider.start().
            EffectsWrapper.motionblur4buf(source.getByteBuffer(),
                    dest.getByteBuffer(),
                    source.getWidth(),
                    source.getHeight(),
                    source.getWidth(),
                    source.getHeight(),
                    distance,
                    angle,
                    colorize,
                    hue,
                    saturation,
                    value,
                    noiseCorrection,
                    fade,
                    true,
                    nativeTaskProvider.start());
        }
    }

    /**
     * Picks one of three paths by fade and colorize. The caller owns both allocations, and any
     * temporary made here is destroyed before returning.
     */
    public void applyMotionBlurOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int distance, int angle, boolean colorize, int hue, int value, int saturation, int noiseCorrection, int fade, CancellationToken cancellationToken)
    {
        final RSEffectFactory rsFactory = this.getRsFactory();
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();
        // At fade 100 neither kernel runs; the result comes from one call on outputAllocation
        // given the stored width, height and input.
        if(fade == 100){
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        }else if(colorize){
            // The temporary takes the output's type and holds the hue/value/saturation pass over
            // the input. The second kernel reads it as its extra source, so it must outlive that
            // kernel.
            Allocation tempAllocation = rsFactory.getAllocationOfType(outputAllocation);
            rsFactory.mScriptMotionblur_1invoke_set_params_motionblur_1_foreach(inputAllocation, hue, value, saturation, tempAllocation, cancellationToken);
            rsFactory.mScriptMotionblur_2invoke_set_params_motionblur_2_foreach(inputAllocation, outputAllocation, distance, angle, noiseCorrection, fade, tempAllocation, cancellationToken);
            tempAllocation.destroy();
        }else{
            // Without colorize the input itself fills that extra-source slot, so no temporary is
            // needed.
            rsFactory.mScriptMotionblur_2invoke_set_params_motionblur_2_foreach(inputAllocation, outputAllocation, distance, angle, noiseCorrection, fade,inputAllocation, cancellationToken);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

}
