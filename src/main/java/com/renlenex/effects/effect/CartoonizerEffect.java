/*
 * Gives an image a cartoon look. It builds a mask from the difference of two blurs of a gray copy,
 * adjusts that mask, median-blurs the colour image, and then changes the image's saturation
 * through the mask. apply picks the RenderScript or native path by image size. On the RenderScript
 * path each intermediate allocation is destroyed as soon as its last reader has run, and a final
 * constant-alpha blend with the input applies the fade.
 */
package com.renlenex.effects.effect;

import android.graphics.Bitmap;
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

class CartoonizerEffect extends MipmapEffect {
    CartoonizerEffect(EffectsContext context) {
        super(context);
    }

    protected CartoonizerEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        // The parameter names differ from the local names: mask1 and mask2 hold the two
        // difference-blur radii, magic1 and magic2 the two gamma values, and median the median
        // radius.
        int diffMinRadius = ((NumberParameter) parameterValues.get("mask1")).getValue().intValue();
        int diffMaxRadius = ((NumberParameter) parameterValues.get("mask2")).getValue().intValue();
        int gamma1 = ((NumberParameter) parameterValues.get("magic1")).getValue().intValue();
        int gamma2 = ((NumberParameter) parameterValues.get("magic2")).getValue().intValue();
        int medianRadius = ((NumberParameter) parameterValues.get("median")).getValue().intValue();

        if (isRenderScriptEnabled(sourceImage.getWidth(), sourceImage.getHeight())) {
            applyCartoonizerOnAllocation(sourceImage.getAllocation(getRenderScript()),
                    destinationImage.getAllocation(getRenderScript()),
                    diffMinRadius,
                    diffMaxRadius,
                    gamma1,
                    gamma2,
                    medianRadius,
                    fade,
                    cancellationToken);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.cartoonizer4buf(
                    sourceImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    diffMinRadius,
                    diffMaxRadius,
                    gamma1,
                    gamma2,
                    medianRadius,
                    fade,
                    true,
                    taskIDProvider.start());
        }

    }

    public void applyCartoonizerOnAllocation(Allocation allocationInput,
                                             Allocation allocationOutput,
                                             int diffMinRadius, int diffMaxRadius,
                                             int gamma1, int gamma2,
                                             int medianRadius, int fade,
                                             CancellationToken cancellationToken) {

        final RSEffectFactory rsFactory = getRsFactory();
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        // At fade 100 nothing is computed or allocated.
        if (fade == 100) {
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {

            // RENDERSCRIPT PART 1
            final int diffMinRadiusScaled = Math.min(width, height) * diffMinRadius / 500;//get radius up to 1/5 * (min(width,height)/100);
            // Both radii scale with the shorter side. On a 1000x800 image, mask1 10 gives 800 * 10
            // / 500 = 16, which the call below makes odd as 17.
            final int diffMaxRadiusScaled = Math.min(width, height) * diffMaxRadius / 500;

            final Allocation grayscaleSrc = rsFactory.getAllocationElementU8(width, height);
            rsFactory.mScriptUtilsConvertToGrayforEach_root(allocationInput, grayscaleSrc, cancellationToken);

            // The I32 allocation is only working space for the difference blur. It is destroyed
            // right after that blur, together with the gray copy.
            final Allocation intermediateBuffer = rsFactory.getAllocationElementI32(width, height);
            final Allocation diffBlurOutput = rsFactory.getAllocationElementU8(width, height);

            // Gaussian blurs difference
            rsFactory.mScriptUtilsDiffBlurGrayinvoke_set_params_utils_diff_blur_gray_foreach(
                    diffMinRadiusScaled | 1,
                    diffMaxRadiusScaled | 1,
                    grayscaleSrc,
                    intermediateBuffer,
                    diffBlurOutput,
                    cancellationToken);
            grayscaleSrc.destroy();
            intermediateBuffer.destroy();

            // Adjust luminosity of the mask
            rsFactory.mScriptCartoonizer_1invoke_set_params_cartoonizer_1_foreach(
                    gamma1,
                    gamma2,
                    diffBlurOutput,
                    cancellationToken);


            // The OR applies after the division. On a 1000x800 image, median 5 gives 4 and then 5,
            // so the median blur runs, while median 1 gives 0 and then 1, so it is skipped.
            final int medianRadiusScaled = Math.min(width, height) * medianRadius / 1000 | 1;
            // RENDERSCRIPT PART 2
            if (medianRadiusScaled > 1) {
                //input -> medianBlur(radius) -> output
                Bitmap medianedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // medianBlur works on a Bitmap, so the input goes through an ARGB_8888 Bitmap of
                // the same size. That Bitmap is recycled once allocationOutput.copyFrom has been given
                // it.
                allocationInput.copyTo(medianedBitmap);

                rsFactory.medianBlur(medianedBitmap, 4, medianRadiusScaled, cancellationToken);

                allocationOutput.copyFrom(medianedBitmap);
                medianedBitmap.recycle();
            } else {
                // Without a median blur the output is filled from the input directly, so the
                // saturation step below always starts from allocationOutput.
                allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
            }


            // Adjust saturation of source image using differential mask
            rsFactory.mScriptCartoonizer_2forEach_root(
                    allocationOutput,
                    diffBlurOutput,
                    cancellationToken);
            // The saturation script is the last reader of the mask, so it can be destroyed here.
            diffBlurOutput.destroy();

            // fade 0 keeps the full effect. Otherwise the alpha is 255 * (100 - fade) / 100, so
            // fade 30 gives 178.
            if (fade != 0) {
                rsFactory.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(
                        allocationInput,
                        allocationOutput,
                        255 * (100 - fade) / 100,
                        cancellationToken);
            }
        }
    }


    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
