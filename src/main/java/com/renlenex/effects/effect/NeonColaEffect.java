/*
 * Runs the neon-cola effect driven by the lines, brightness, contrast and fade parameters. When
 * the base class enables RenderScript for this size, apply converts the input to grayscale and
 * then runs the neon-cola kernel on allocations. Otherwise it calls the native neoncola4buf
 * routine on the byte buffers.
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

class NeonColaEffect extends MipmapEffect {

    NeonColaEffect(EffectsContext context) {
        super(context);
    }

    protected NeonColaEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskProvider) {
        // All four values are read as integers by key; a missing key ends in a
        // NullPointerException at getValue.
        final int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        final int lines = ((NumberParameter) params.get("lines")).getValue().intValue();
        final int brightness = ((NumberParameter) params.get("brightness")).getValue().intValue();
        final int contrast = ((NumberParameter) params.get("contrast")).getValue().intValue();

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            Allocation inputAllocation = source.getAllocation(this.getRenderScript());
            Allocation outputAllocation = dest.getAllocation(this.getRenderScript());
            this.applyNeonColaOnAllocation(inputAllocation, outputAllocation, lines, brightness, contrast, fade, cancellationToken);
            this.getRsFactory().getRenderScript().finish();

        } else {
            // Native fallback: the source dimensions fill both width/height pairs, and the
            // trailing flag and the nativeTaskProvider.start() value go straight to the native
            // call.
            EffectsWrapper.neoncola4buf(source.getByteBuffer(),
                    dest.getByteBuffer(),
                    source.getWidth(),
                    source.getHeight(),
                    source.getWidth(),
                    source.getHeight(),
                    lines,
                    brightness,
                    contrast,
                    fade,
                    true,
                    nativeTaskProvider.start());
        }
    }

    public void applyNeonColaOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int lines, int brightness, int contrast, int fade, CancellationToken cancellationToken){
        final RSEffectFactory rsFactory = this.getRsFactory();
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();
        // At fade 100 no grayscale or neon kernel runs; outputAllocation produces the result with
        // one call given the input.
        if(fade == 100){
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        }else{
            // The gray allocation holds one unsigned byte per pixel at the input's size. It is
            // filled before the neon kernel, which takes it as its last image argument, and it is
            // destroyed only after that kernel returns.
            Allocation gray_Alloc = rsFactory.getAllocationElementU8(width, height);
            rsFactory.mScriptUtilsConvertToGrayforEach_root(inputAllocation, gray_Alloc, cancellationToken);
            rsFactory.mScriptNeoncolainvoke_set_params_neoncola_foreach(inputAllocation, outputAllocation, lines, brightness, contrast, fade, gray_Alloc, cancellationToken);
            gray_Alloc.destroy();
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
