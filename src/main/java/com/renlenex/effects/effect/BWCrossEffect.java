/*
 * Converts an image to black and white and then applies cross processing to the result, in one
 * call to apply. When RenderScript is enabled for the image size, the two steps run as
 * RenderScript kernels on allocations; otherwise they run as native calls on byte buffers. In both
 * paths the second step reads and writes the output, so the black-and-white step must run first.
 * The two helper methods skip their kernel and only copy pixels when their fade value is 100.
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

class BWCrossEffect extends MipmapEffect {

    /**
     * Constructor called with the EffectsContext the effect belongs to.
     *
     * @param context An EffectsContext object.
     */
    BWCrossEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Constructor used to restore the effect from a Parcel.
     *
     * @param in Parcel containing the data.
     */
    protected BWCrossEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData input, ImageData output, Map<String, Parameter<?>> params, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskIDProvider) {
        // The modes are read as enum indices; contrast and amount go from percentages to fractions
        // (75 becomes 0.75), while both fade values stay integer percentages.
        NumberParameter bwFadePar = (NumberParameter) params.get("bwFade");
        int bwFade = bwFadePar.getValue().intValue();

        EnumParameter bwModePar = (EnumParameter) params.get("bwMode");
        int bwMode = bwModePar.getIndex();

        NumberParameter fadePar = (NumberParameter) params.get("fade");
        int fade = fadePar.getValue().intValue();

        NumberParameter contrastPar = (NumberParameter) params.get("contrast");
        float contrast = contrastPar.getValue().floatValue() / 100.0f;

        NumberParameter amountPar = (NumberParameter) params.get("amount");
        float amount = amountPar.getValue().floatValue() / 100.0f;

        EnumParameter modePar = (EnumParameter) params.get("mode");
        int mode = modePar.getIndex();

        // The RenderScript path is chosen per call from the image size; any size it rejects falls
        // back to the native buffer path.
        if (isRenderScriptEnabled(input.getWidth(), input.getHeight())) {
            // The black-and-white step writes into output, and cross processing then works in
            // place on that same output allocation.
            applyBwOnAllocation(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), bwMode, bwFade, cancellationToken);
            applyCrossProcessingOnAllocation(output.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), contrast, amount, mode, fade, cancellationToken);
            // Blocks until the queued RenderScript work has completed, so the output is ready when
            // apply returns.
            getRsFactory().getRenderScript().finish();
        } else {
            // Native equivalent: black and white goes from the input buffer to the output buffer,
            // then cross processing runs in place on the output buffer. Each call takes its own
            // task id from nativeTaskIDProvider.start().
            EffectsWrapper.bw4buf(input.getByteBuffer(), output.getByteBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), bwMode, bwFade, true, nativeTaskIDProvider.start());
            EffectsWrapper.crossprocessing4buf(output.getByteBuffer(), output.getByteBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), contrast, amount, mode, fade, true, nativeTaskIDProvider.start());
        }
    }

    /**
     * Runs the black-and-white kernel over the whole allocation, or copies it unchanged when the
     * amount is 100.
     */
    public void applyBwOnAllocation(Allocation input, Allocation output, int blackAndWhiteMode, int blackAndWhiteAmount, CancellationToken cancellationToken) {
        int sizeX = input.getType().getX();
        int sizeY = input.getType().getY();

        // An amount of 100 copies the full sizeX by sizeY extent from input to output with no
        // kernel call.
        if (blackAndWhiteAmount == 100) {
            output.copy2DRangeFrom(0, 0, sizeX, sizeY, input, 0, 0);
        } else {
            getRsFactory().mScriptBlackandwhiteinvoke_set_params_blackandwhite_foreach(input, output, blackAndWhiteMode, blackAndWhiteAmount, cancellationToken);
        }
    }

    /**
     * Runs the cross-processing kernel, narrowing contrast and amount to float; a fade of 100 is
     * handled by a plain copy instead.
     */
    public void applyCrossProcessingOnAllocation(Allocation input, Allocation output, double contrast, double amount, int mode, int fade, CancellationToken cancellationToken) {
        int sizeX = input.getType().getX();
        int sizeY = input.getType().getY();
        // Because input and output may be the same allocation, as in apply, a fade of 100 amounts
        // to a copy of the image onto itself.
        if (fade == 100) {
            output.copy2DRangeFrom(0, 0, sizeX, sizeY, input, 0, 0);
        } else {
            getRsFactory().mScriptCrossprocessinginvoke_set_params_crossprocessing_foreach(input, output, (float) contrast, (float) amount, mode, fade, cancellationToken);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
