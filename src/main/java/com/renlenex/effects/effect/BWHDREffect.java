/*
 * Applies an HDR-style filter to a black-and-white image through native calls only, because
 * hasRenderScript reports false. apply reads the fade, blur, unsharp, saturation and mode
 * parameters and passes them to hdr4buf, which writes from the input buffer into the output
 * buffer. It then runs saturate4buf in place on the output buffer.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class BWHDREffect extends MipmapEffect {

    /**
     * Constructor called with the EffectsContext the effect belongs to.
     *
     * @param context An EffectsContext object.
     */
    BWHDREffect(EffectsContext context) {
        super(context);
    }

    /**
     * Constructor used to restore the effect from a Parcel.
     *
     * @param in Parcel containing the data.
     */
    protected BWHDREffect(Parcel in) {
        super(in);
    }


    @Override
    protected void apply(ImageData input, ImageData output, Map<String, Parameter<?>> params, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskIDProvider) {
        NumberParameter fade = (NumberParameter) params.get("fade");
        int fadeVal = fade.getValue().intValue();

        NumberParameter blur = (NumberParameter) params.get("blur");
        int blurVal = blur.getValue().intValue();

        // Unsharp and saturation go from percentages to fractions (50 becomes 0.5), while fade and
        // blur are passed as integers.
        NumberParameter unSharp = (NumberParameter) params.get("unsharp");
        float unSharpVal = unSharp.getValue().floatValue() / 100.0f;

        NumberParameter saturation = (NumberParameter) params.get("saturation");
        float saturationVal = saturation.getValue().floatValue() / 100.0f;

        EnumParameter mode = (EnumParameter) params.get("mode");
        // The native call takes a mode that is one higher than the enum index, so the first option
        // is sent as 1.
        int modeVal = mode.getIndex() + 1;

        // Writes from input to output, passing the image dimensions twice, and takes a task id
        // from nativeTaskIDProvider.start().
        EffectsWrapper.hdr4buf(input.getByteBuffer(), output.getByteBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), blurVal, unSharpVal, saturationVal, modeVal, fadeVal, true, nativeTaskIDProvider.start());
        // Runs in place on the output buffer after the HDR call, so it acts on the HDR result.
        EffectsWrapper.saturate4buf(output.getByteBuffer(), output.getByteBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), 0);
    }


    /**
     * No RenderScript path exists here; apply always uses the native buffer functions.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
