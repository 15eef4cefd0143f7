/*
 * Enhances tone in four steps: it blurs the image with a box filter, combines the original with
 * that blur through one of two HDR kernels, optionally boosts saturation with a color matrix, and
 * fades back toward the original. apply first converts the slider values: saturation and unsharp
 * are divided by 100 and the mode index is shifted to start at 1. It then runs the RenderScript
 * pipeline or the native hdr4buf call, chosen by image size. The blur size is derived from the
 * shorter image side.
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

/**
 * Applies the hdr effect.
 *
 * <p>
 *     The HDR Effect provides an effect for pumping up and fixing various
 *     lighting problems on images.
 * </p>
 *
 * <p>
 *     The HDR Effect provides the following user-adjustable parameters:
 *         <li>Blur size. The blur radius.</li>
 *         <li>Unsharp. The unsharp mask strength used when combining the
 *             image with its blurred copy.</li>
 *         <li>Saturation. Enhances the image color saturation before blending
 *             with the original source.</li>
 *         <li>Mode. The HDR algorithm variant to apply.</li>
 *         <li>Fade. The blend amount with the original image. 100 means fully
 *             equivalent to the original image.</li>
 * </p>
 */
class HDREffect extends MipmapEffect {

    HDREffect(EffectsContext context) {
        super(context);
    }

    protected HDREffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the hdr effect to the original image, using parameters defined in
     * the given Map.
     *
     * @param originalImage the original image
     * @param outputImage the output image
     * @param effectParameters the effect parameters
     * @param cancellationToken cancellation signal
     * @param nativeTaskIdProvider gives the Native Task ID
     */
    @Override
    protected void apply(final ImageData originalImage,
                         final ImageData outputImage,
                         Map<String, Parameter<?>> effectParameters,
                         final CancellationToken cancellationToken,
                         final EffectsWrapper.NativeTaskIDProvider nativeTaskIdProvider) {

        final NumberParameter fadeParam = (NumberParameter) effectParameters.get("fade");
        final NumberParameter blurParam = (NumberParameter) effectParameters.get("blur");
        final NumberParameter saturationParam = (NumberParameter) effectParameters.get("saturation");
        final NumberParameter maskParam = (NumberParameter) effectParameters.get("unsharp");
        final EnumParameter modeParam = (EnumParameter) effectParameters.get("mode");

        final int fade = fadeParam.getValue().intValue();
        final int blurMask = blurParam.getValue().intValue();
        // Scaling by 1/100 turns a slider value of 50 into 0.5. These fractions, not the raw
        // values, go to both paths.
        final float saturation = saturationParam.getValue().floatValue() / 100f;
        final float unsharp = maskParam.getValue().floatValue() / 100f;
        // The index is shifted by one, so the first enum choice becomes mode 1, and only mode 1
        // selects the first HDR kernel.
        final int mode = modeParam.getIndex() + 1;

        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {
            applyHdrOnAllocation(originalImage.getAllocation(getRenderScript()),
                    outputImage.getAllocation(getRenderScript()),
                    blurMask,
                    unsharp,
                    saturation,
                    mode,
                    fade,
                    cancellationToken);

            // Waits for the queued kernels so output is complete before apply returns.
            getRsFactory().getRenderScript().finish();
        } else {

            // The native call receives the same scaled floats and shifted mode as the RenderScript
            // path.
            EffectsWrapper.hdr4buf(originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    blurMask,
                    unsharp,
                    saturation,
                    mode,
                    fade,
                    true,
                    nativeTaskIdProvider.start()
            );

        }

    }

    /**
     * Applies HDR algorithm to process the given image.
     *
     * @param output  the allocation to hold the processed image data
     * @param blurMask the blur mask of the applied blur
     * @param unsharpMask the unsharp mask strength
     * @param saturation the saturation coefficient to apply
     * @param mode the enhance mode to apply
     * @param fade the fade factor
     */
    protected void applyHdrOnAllocation(Allocation input,
                                              Allocation output,
                                              int blurMask, double unsharpMask,
                                              double saturation, int mode, int fade,
                                              CancellationToken cancellationToken) {
        RSEffectFactory rsFactory = getRsFactory();

        int w = input.getType().getX();
        int h = input.getType().getY();

        // In case the fade amount is 100, nothing to blend with the blur.
        if (fade == 100){
            // fade 100 returns a plain copy without allocating the blur buffer.
            output.copy2DRangeFrom(0,0,w,h,input,0,0);
        } else {

            int m = Math.min(w, h);

            // For 1000x800 and blur 50: ms = 800 * 50 / 200 = 200, the |1 makes it 201, tms is
            // 200, wm = (0.8 + (100 - 1) * 0.3) * 2 = 61.0, and kernelSize is 61. With blur 0, ms
            // becomes 1, wm = (0.8 - 0.3) * 2 = 1.0, and kernelSize is 1.
            int ms = m * blurMask / 200;

            ms |= 1;
            float tms = (float) (ms - 1);

            float wm = 0.8f + (tms * 0.5f - 1.0f) * 0.3f;
            wm *= 2.0f;

            // Odd kernel size for the box convolution.
            int kernelSize = Math.round(wm) | 1;

            // tempout has output's type and holds the blurred image. It must outlive the HDR
            // kernel call below, after which it is destroyed.
            Allocation tempout = rsFactory.getAllocationOfType(output);
            // Blurring from input into tempout leaves output free to receive the HDR kernel's
            // result.
            rsFactory.multiBoxConvolve(input, tempout, kernelSize, 3, cancellationToken);

            // Any mode other than 1 uses the second kernel. Both kernels get the unsharp strength
            // as a float and the blurred tempout.
            if (mode == 1) {
                rsFactory.mScriptHDR_1invoke_set_params_hdr_1_foreach(input, output, (float) unsharpMask, tempout,
                        cancellationToken);
            } else {
                rsFactory.mScriptHDR_2invoke_set_params_hdr_2_foreach(input, output, (float) unsharpMask, tempout,
                        cancellationToken);
            }
            tempout.destroy();

            // Slider values below 1 give a saturation under 0.01 and skip the color matrix.
            if (saturation >= 0.01) {

                // The three weights sum to 1.0. Each matrix entry is 255 times (1 - c) times a
                // weight, with c added on the diagonal before scaling, and is truncated toward
                // zero.
                float rw = 0.3086f;
                float gw = 0.6094f;
                float bw = 0.0820f;

                float c = (float) (1.0 + saturation);

                // With saturation 0.5, c = 1.5, so rr = (int)(255 * 1.3457) = 343, rg =
                // (int)(-77.7) = -77 and rb = (int)(-10.455) = -10. The row sums to 256, close to
                // the 255 of the c = 1 row.
                int rr = (int)(255 * ((1.0 - c) * rw + c));
                int rg = (int)(255 * (1.0 - c) * gw);
                int rb = (int)(255 * (1.0 - c) * bw);

                int gr = (int)(255 * (1.0 - c) * rw);
                int gg = (int)(255 * ((1.0 - c) * gw + c));
                int gb = (int)(255 * (1.0 - c) * bw);

                int br = (int)(255 * (1.0 - c) * rw);
                int bg = (int)(255 * (1.0 - c) * gw);
                int bb = (int)(255 * ((1.0 - c) * bw + c));

                // The matrix is applied in place on output, after the HDR kernel and before the
                // fade blend.
                rsFactory.mScriptUtilsApplyColorMatrixinvoke_set_params_utils_apply_color_matrix_foreach(output, rr, rg, rb, gr, gg, gb, br, bg, bb,
                        cancellationToken);
            }

            /* Blend the result with the original image with respect to the fade amount. */
            if (fade != 0) {
                // fade 30 gives a constant weight of 255 * 70 / 100 = 178, and fade 0 skips this
                // pass.
                rsFactory.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(
                        input,
                        output,
                        255 * (100 - fade) / 100,
                        cancellationToken
                );
            }

        }
    }

    /**
     * See {@link Effect#hasRenderScript()}
     *
     */
    @Override
    public boolean hasRenderScript() {
        // True because apply has a RenderScript branch.
        return true;
    }
}
