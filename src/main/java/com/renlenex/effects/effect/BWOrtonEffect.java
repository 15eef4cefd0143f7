/*
 * Converts an image to black and white and then runs an Orton pass over the result, reading both
 * sets of parameters from one map. apply picks a RenderScript path or a native buffer path by
 * image size. On the native path the black-and-white stage writes the destination, and the Orton
 * stage then reads and writes that same destination; on the RenderScript path the black-and-white
 * stage writes a temporary allocation that the Orton stage reads. Either way the two stages must
 * run in this order. On the RenderScript path the Orton stage runs a per-pixel script into a
 * temporary allocation, box-blurs that into the output, and finishes with a script that combines
 * input, output and the temporary.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class BWOrtonEffect extends MipmapEffect {
    BWOrtonEffect(EffectsContext context) {
        super(context);
    }

    protected BWOrtonEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int bwFade = ((NumberParameter) parameterValues.get("bwFade")).getValue().intValue();
        int bwMode = ((EnumParameter) parameterValues.get("bwMode")).getIndex();

        int orFade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        int orBlur = ((NumberParameter) parameterValues.get("blur")).getValue().intValue();
        int orAmount = ((NumberParameter) parameterValues.get("amount")).getValue().intValue();
        int upperIntensity = ((NumberParameter) parameterValues.get("upperIntensity")).getValue().intValue();

        int blurMin = ((NumberParameter) parameterValues.get("blur")).getMinValue().intValue();
        int blurMax = ((NumberParameter) parameterValues.get("blur")).getMaxValue().intValue();
        // The blur value becomes a radius of up to about 45. It is divided by the blur parameter's
        // range without being offset by its minimum, so the max and min must differ. Example: blur
        // 50 on a 0 to 100 range gives 45 * 50 / 100 = 22.
        int radius = 45 * orBlur / (blurMax - blurMin);
        // Small blur values round down to 0 (blur 1 on a 0 to 100 range gives 45 / 100 = 0), so
        // the radius is raised to at least 1.
        radius = radius > 0 ? radius : 1;
        // isRenderScriptEnabled picks the path from the image size, and both paths receive the
        // same parameter values.
        if (isRenderScriptEnabled(sourceImage.getWidth(), sourceImage.getHeight())) {
            // The black-and-white result goes to its own allocation, because the Orton stage reads
            // its input again after its blur has written the output.
            final Allocation bwAllocation =
                    getRsFactory().getAllocationOfType(destinationImage.getAllocation(getRenderScript()));
            applyBwOnAllocation(
                    sourceImage.getAllocation(getRenderScript()),
                    bwAllocation,
                    bwMode,
                    bwFade,
                    cancellationToken);
            // This stage works on the black-and-white result written just above.
            applyOrtonOnAllocation(bwAllocation,
                    destinationImage.getAllocation(getRenderScript()),
                    radius,
                    orAmount,
                    upperIntensity,
                    orFade,
                    cancellationToken);
            // Called only on the RenderScript path, after both stages have been issued.
            getRsFactory().getRenderScript().finish();
            bwAllocation.destroy();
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

            // Runs in place on the destination buffer after bw4buf has filled it. Unlike the
            // RenderScript path, radius reaches the native code unscaled. Each native call gets
            // its own taskIDProvider.start() result.
            EffectsWrapper.orton4buf(
                    destinationImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    radius,
                    orAmount,
                    upperIntensity,
                    orFade,
                    true,
                    taskIDProvider.start());
        }

    }


    public void applyBwOnAllocation(Allocation allocationInput,
                                    Allocation allocationOutput,
                                    int bwMode, int bwFade,
                                    CancellationToken cancellationToken) {
        // These two fields of the input allocation serve as width and height for the fade-100
        // branch.
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        // At bwFade 100 the script is skipped, and allocationOutput.copy2DRangeFrom receives the input together
        // with its width and height.
        if (bwFade == 100) {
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
     * blur is the radius computed in apply and is scaled again here against the shorter image
     * side. fade 100 skips every pass.
     */
    protected void applyOrtonOnAllocation(Allocation allocationInput,
                                          Allocation allocationOutput,
                                          int blur, int amount,
                                          int upperIntensity,
                                          int fade,
                                          CancellationToken cancellationToken) {

        final RSEffectFactory rsFactory = getRsFactory();
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        if (fade == 100) {
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {
            // The temporary has the output's type and holds the first script's result. The blur
            // reads it, and the final script reads it again unblurred. It is destroyed only after
            // that final script has run.
            final Allocation allocationTemp = rsFactory.getAllocationOfType(allocationOutput);

            rsFactory.mScriptOrton_1forEach_root(
                    allocationInput,
                    allocationTemp,
                    cancellationToken);

            // The OR applies after the division, so the kernel size is the scaled value with its
            // lowest bit set. Example: on a 1000x800 image, radius 22 gives 800 * 22 / 100 = 176
            // and then 177, while radius 1 gives 8 and then 9.
            final int blurValue = Math.min(width, height) * blur / 100 | 1; // always has to be odd
            // The blurred temporary lands in allocationOutput, which the next script reads
            // alongside the input and the unblurred temporary.
            rsFactory.multiBoxConvolve(
                    allocationTemp,
                    allocationOutput,
                    blurValue,
                    1,
                    cancellationToken);

            rsFactory.mScriptOrton_2invoke_set_params_orton_2_foreach(
                    allocationInput,
                    allocationOutput,
                    amount,
                    upperIntensity,
                    fade,
                    allocationTemp,
                    cancellationToken);

            allocationTemp.destroy();
        }
    }

    /**
     * Returns true because apply has a RenderScript branch.
     */
    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
