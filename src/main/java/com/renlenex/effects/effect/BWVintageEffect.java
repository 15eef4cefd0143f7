/*
 * Applies a black-and-white conversion followed by a vintage pass, each with its own fade. apply
 * picks RenderScript or native buffers by image size. On either path the vintage stage reads and
 * writes the destination that the black-and-white stage filled, so the order of the two calls
 * matters. Each RenderScript helper skips its script when its own fade is 100.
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

class BWVintageEffect extends MipmapEffect {
    BWVintageEffect(EffectsContext context) {
        super(context);
    }

    protected BWVintageEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int bwFade = ((NumberParameter) parameterValues.get("bwFade")).getValue().intValue();
        int bwMode = ((EnumParameter) parameterValues.get("bwMode")).getIndex();

        int vintageFade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        // The amount parameter is turned into a fraction, so 75 becomes 0.75 on both paths.
        float amount = ((NumberParameter) parameterValues.get("amount")).getValue().floatValue() / 100f;
        // The mode index is shifted up by one, so the first option is sent as 1. The
        // black-and-white mode above is sent as the raw index.
        int mode = ((EnumParameter) parameterValues.get("mode")).getIndex() + 1;

        if (isRenderScriptEnabled(sourceImage.getWidth(), sourceImage.getHeight())) {
            applyBwOnAllocation(
                    sourceImage.getAllocation(getRenderScript()),
                    destinationImage.getAllocation(getRenderScript()),
                    bwMode,
                    bwFade,
                    cancellationToken);
            // The destination is passed as both input and output, so the vintage pass works on the
            // black-and-white result.
            applyVintageOnAllocation(destinationImage.getAllocation(getRenderScript()),
                    destinationImage.getAllocation(getRenderScript()),
                    amount,
                    mode,
                    vintageFade,
                    cancellationToken);
            // Called only on the RenderScript path, once both helpers have returned.
            getRsFactory().getRenderScript().finish();
        } else {

            EffectsWrapper.bw4buf(
                    sourceImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    bwMode,
                    bwFade,
                    true,
                    taskIDProvider.start());

            // Runs in place on the destination buffer after bw4buf has written it, with a fresh
            // taskIDProvider.start() result.
            EffectsWrapper.vintage4buf(
                    destinationImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    amount,
                    mode,
                    vintageFade,
                    true,
                    taskIDProvider.start());
        }

    }


    public void applyBwOnAllocation(Allocation allocationInput,
                                    Allocation allocationOutput,
                                    int bwMode, int bwFade,
                                    CancellationToken cancellationToken) {
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        if (bwFade == 100) {
            // No need to apply effect
            // The input will be copied into the output
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {
            getRsFactory().mScriptBlackandwhiteinvoke_set_params_blackandwhite_foreach(
                    allocationInput,
                    allocationOutput,
                    bwMode,
                    bwFade,
                    cancellationToken);
        }
    }

    /**
     * amount arrives as a double widened from apply's float and is cast back to float for the
     * script.
     */
    public void applyVintageOnAllocation(Allocation allocationInput,
                                         Allocation allocationOutput,
                                         double amount, int mode, int fade,
                                         CancellationToken cancellationToken) {
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        // Only fade 100 skips the pass. Any other value, including 0, runs the script with fade
        // passed through.
        if (fade == 100) {
            // No need to apply effect
            // The input will be copied into the output
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {
            getRsFactory().mScriptVintageinvoke_set_params_vintage_foreach(
                    allocationInput,
                    allocationOutput,
                    (float) amount,
                    mode,
                    fade,
                    cancellationToken);
        }
    }


    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
