/*
 * Produces a zoom blur and blends it with the untouched image through a circular gradient mask
 * built around the focal center. The result can then go through a blend mode and be faded back
 * toward the original. apply reads seven parameters and, depending on isRenderScriptEnabled for
 * the image size, runs either the RenderScript pipeline in applyFocalZoomOnAllocation or the
 * native focalzoom4buf call. The RenderScript pipeline runs blur, mask, mask blend, optional mode
 * blend and optional fade blend in that fixed order, each stage reading input and rewriting
 * output.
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
 * Applies the focal zoom effect.
 *
 * <p>
 *     The Focal Zoom Effect applies a zoom blur to the image and blends it
 *     with the original through a circular gradient mask placed around a
 *     center point. The center is adjustable by the {@code centerX} and
 *     {@code centerY} parameters, the mask size and edge by {@code size}
 *     and {@code hardness}.
 * </p>
 *
 * <p>
 *     The Focal Zoom Effect provides the following user-adjustable parameters:
 *         <li>Blur. The strength of the zoom blur.</li>
 *         <li>Center X. X component of the location of the focal center.</li>
 *         <li>Center Y. Y component of the location of the focal center.</li>
 *         <li>Size. The size of the focal area.</li>
 *         <li>Hardness. The hardness of the focal area edge.</li>
 *         <li>Mode. The blend mode to be applied to the resulting image.</li>
 *         <li>Fade. Blends the result with the original image;
 *             100 leaves the original image unchanged.</li>
 * </p>
 */
class FocalZoomEffect extends MipmapEffect {

    FocalZoomEffect(EffectsContext context) {
        super(context);
    }

    protected FocalZoomEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the focal zoom effect to the original image, using parameters defined in
     * the given Map.
     *
     * @param originalImage     the original image
     * @param outputImage       the output image
     * @param effectParameters  the effect parameters
     * @param cancellationToken cancellation signal
     * @param nativeTaskIdProvider   gives the Native Task id
     */
    @Override
    protected void apply(final ImageData originalImage,
                         final ImageData outputImage,
                         Map<String, Parameter<?>> effectParameters,
                         final CancellationToken cancellationToken,
                         final EffectsWrapper.NativeTaskIDProvider nativeTaskIdProvider) {

        // All seven keys must be present with the cast types. "mode" is an EnumParameter, and only
        // its index is used.
        NumberParameter fadeParam = (NumberParameter) effectParameters.get("fade");
        EnumParameter modeParam = (EnumParameter) effectParameters.get("mode");
        NumberParameter blurParam = (NumberParameter) effectParameters.get("blur");
        NumberParameter centerXParam = (NumberParameter) effectParameters.get("centerX");
        NumberParameter centerYParam = (NumberParameter) effectParameters.get("centerY");
        NumberParameter sizeParam = (NumberParameter) effectParameters.get("size");
        NumberParameter hardnessParam = (NumberParameter) effectParameters.get("hardness");

        int fade = fadeParam.getValue().intValue();
        int mode = modeParam.getIndex();
        int blurStrength = blurParam.getValue().intValue();
        int centerX = centerXParam.getValue().intValue();
        int centerY = centerYParam.getValue().intValue();
        int size = sizeParam.getValue().intValue();
        int hardness = hardnessParam.getValue().intValue();


        // Both branches receive the same integer values, so this choice decides only where the
        // work runs.
        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {
            applyFocalZoomOnAllocation(originalImage.getAllocation(getRenderScript()),
                    outputImage.getAllocation(getRenderScript()),
                    blurStrength,
                    centerX, centerY, size, hardness,
                    mode,
                    fade,
                    cancellationToken);

            // RenderScript kernels are queued asynchronously. finish() blocks until they complete,
            // so the output allocation holds the result when apply returns.
            getRsFactory().getRenderScript().finish();
        } else {
            // mode is passed as the raw enum index here, just as the RenderScript path receives
            // it.
            EffectsWrapper.focalzoom4buf(originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    blurStrength,
                    centerX, centerY, size, hardness,
                    mode,
                    fade, true,
                    nativeTaskIdProvider.start()
            );
        }
    }

    /**
     * Applies focal zoom to the given image.
     *
     * @param output  the allocation to hold the processed image data
     * @param blurStrength the amount of blur to apply
     * @param centerX the X position of the focal center
     * @param centerY the Y position of the focal center
     */
    public void applyFocalZoomOnAllocation(Allocation input,
                                                 Allocation output,
                                                 int blurStrength,
                                                 int centerX, int centerY,
                                                 int size, int hardness,
                                                 int mode,
                                                 int fade,
                                                 CancellationToken cancellationToken) {
        RSEffectFactory rsFactory = getRsFactory();

        // w and h come from the input allocation's type, so output must be at least that size for
        // copy2DRangeFrom and for the kernels below.
        int w = input.getType().getX();
        int h = input.getType().getY();

        /* In case the fade amount is 100, nothing to blend with the blur. */
        if (fade == 100) {
            // fade 100 short-circuits the whole pipeline: no blur, no mask and no temporary
            // allocation are made, and output becomes an exact copy.
            output.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
        } else {
            /* Apply the blur effect. */
            rsFactory.mScriptFocalZoominvoke_set_params_focalzoom_foreach(
                    input,
                    output,
                    blurStrength,
                    centerX, centerY,
                    cancellationToken);

            // alpha is a single-channel 8-bit mask the size of the image. The gradient-mask call
            // receives it, the mask blend reads it, and it is destroyed right after, before the
            // mode and fade stages.
            Allocation alpha = rsFactory.getAllocationElementU8(w, h);

            // The mask size scales with the shorter side. For a 1200x800 image and size 50, s =
            // 800 * 50 / 200 = 200, and Math.max keeps s at 1 when size is 0 or the image is tiny.
            int minB = Math.min(w, h);
            int s = minB * size / 200;
            s = Math.max(1, s);
            // The two radii bracket s and move with hardness. With s 200 and hardness 50, the
            // first is (int)(200 * 50 / 101.0) = 99 and the second is (int)(200 * (2 - 50 /
            // 101.0)) = 300, and a higher hardness brings them closer together.
            rsFactory.mScriptUtilsDrawCircularGradientMaskinvoke_set_params_utils_draw_circular_gradient_mask_foreach(
                    centerX, centerY,
                    alpha,
                    (int) (((float) s * (float) hardness / 101.0F)),
                    (int) (((float) s * (2.0F - (float) hardness / 101.0F))),
                    cancellationToken);

            // Mixes input and the blurred output using the per-pixel values in alpha. The mode and
            // fade stages read output again, so this call must come before them.
            rsFactory.mScriptUtilsMaskAlphaBlendinvoke_set_params_utils_mask_alpha_blend_foreach(
                    input,
                    output,
                    alpha,
                    cancellationToken
            );

            alpha.destroy();

            /* Apply the blend mode. */
            if (mode != 0) {
                // Mode index 0 skips this pass; any other index is passed on unchanged.
                rsFactory.mScriptUtilsBlendWithModeinvoke_set_params_utils_blend_with_mode_foreach(
                        input,
                        output,
                        mode,
                        cancellationToken
                );
            }

		   /* Blend the result with the original image with respect to the fade amount. */
            if (fade != 0) {
                // The constant weight comes from integer math: fade 30 gives 255 * 70 / 100 = 178.
                // fade 0 would give 255, and the pass is skipped.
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
        // True because apply takes the RenderScript branch whenever isRenderScriptEnabled allows
        // it.
        return true;
    }
}
