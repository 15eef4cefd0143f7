/*
 * Converts an image to black and white, choosing a RenderScript script or a native buffer call by
 * image size. Both paths take the mode as the enum's raw index and the fade as an integer. The
 * RenderScript helper skips the script altogether when fade is 100.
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

class BlackAndWhiteEffect extends MipmapEffect {
    BlackAndWhiteEffect(EffectsContext context) {
        super(context);
    }

    protected BlackAndWhiteEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        // The raw index is passed, so the first option is sent as 0.
        int convertMode = ((EnumParameter) parameterValues.get("mode")).getIndex();

        if (isRenderScriptEnabled(sourceImage.getWidth(), sourceImage.getHeight())) {
            applyBwOnAllocation(
                    sourceImage.getAllocation(getRenderScript()),
                    destinationImage.getAllocation(getRenderScript()),
                    convertMode,
                    fade,
                    cancellationToken);
            // Called only on the RenderScript branch, after applyBwOnAllocation returns.
            getRsFactory().getRenderScript().finish();
        } else {
            // Reads the source buffer and writes the destination buffer, with width and height
            // each passed twice.
            EffectsWrapper.bw4buf(
                    sourceImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    convertMode,
                    fade,
                    true,
                    taskIDProvider.start());
        }

    }


    public void applyBwOnAllocation(Allocation allocationInput,
                                    Allocation allocationOutput,
                                    int bwMode, int bwFade,
                                    CancellationToken cancellationToken) {
        // These two fields of the input allocation serve as width and height only in the fade-100
        // branch.
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        if (bwFade == 100) {
            // No need to apply effect
            // The input will be copied into the output
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {
            // Any fade below 100, including 0, runs the script with the mode and fade unchanged.
            getRsFactory().mScriptBlackandwhiteinvoke_set_params_blackandwhite_foreach(
                    allocationInput,
                    allocationOutput,
                    bwMode,
                    bwFade,
                    cancellationToken);
        }
    }


    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
