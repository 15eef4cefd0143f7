/*
 * Applies a two-strength color toning driven by the "left" and "right" sliders plus fade. It runs
 * either one RenderScript kernel in applyHolgaArt1OnAllocation or the native holgaart14buf call,
 * chosen by isRenderScriptEnabled for the image size. Both paths receive the same three integer
 * values.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Applies the Holga Two effect.
 *
 * <p>
 *     This effect provides a vintage-like color effect.
 * </p>
 *
 * <p>
 *     The Holga Art 1 Effect provides the following user-adjustable parameters:
 *         <li>Left. The strength of the left color pass.</li>
 *         <li>Right. The strength of the right color pass.</li>
 * </p>
 */
class HolgaTwoEffect extends MipmapEffect {

    HolgaTwoEffect(EffectsContext context) {
        super(context);
    }

    protected HolgaTwoEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the Holga two algorithm on the original image, using parameters
     * defined in the given Map.
     *
     * @param originalImage the original image
     * @param outputImage the output image
     * @param effectParameters the effect parameters
     * @param cancellationToken signals effect cancellation
     * @param nativeTaskIdProvider stores  Native Task Id
     */
    @Override
    protected void apply(final ImageData originalImage,
                                               final ImageData outputImage,
                                               final Map<String, Parameter<?>> effectParameters,
                                               final CancellationToken cancellationToken,
                                               final EffectsWrapper.NativeTaskIDProvider nativeTaskIdProvider) {

        // All three keys must be NumberParameter values, and intValue truncates fractional values
        // toward zero.
        NumberParameter fadeParam = (NumberParameter) effectParameters.get("fade");
        NumberParameter leftParam = (NumberParameter) effectParameters.get("left");
        NumberParameter rightParam = (NumberParameter) effectParameters.get("right");

        int fade = fadeParam.getValue().intValue();
        int left= leftParam.getValue().intValue();
        int right = rightParam.getValue().intValue();

        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {
            applyHolgaArt1OnAllocation(originalImage.getAllocation(getRenderScript()),
                                       outputImage.getAllocation(getRenderScript()),
                                       left, right, fade, cancellationToken);

            // Blocks until the queued kernel finishes, so output is complete when apply returns.
            getRsFactory().getRenderScript().finish();
        }
        else {
            // The original's width and height fill both size pairs, and fade is passed unchanged,
            // including 100.
            EffectsWrapper.holgaart14buf(
                    originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    left,
                    right,
                    fade,
                    true,
                    nativeTaskIdProvider.start()
            );
        }
    }

    /**
     * Applies the Holgaart 1 algorithm to process the given image.
     *
     * @param left strength of the left color pass
     * @param right strength of the right color pass
     */
    public void applyHolgaArt1OnAllocation(Allocation input, Allocation output, int left, int right, int fade,
                                                 CancellationToken cancellationToken) {

        // Dimensions come from input's type and are used by the copy below, so output must be at
        // least that size.
        int w = input.getType().getX();
        int h = input.getType().getY();

        // In case the fade amount is 100, the input is copied unchanged.
        if (fade == 100) {
            // fade 100 returns an exact copy of input without running the kernel.
            output.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
        } else {
            // left, right and fade go to the kernel together. This method has no separate blend
            // pass and no temporary allocation.
            getRsFactory().mScriptHolgaart1invoke_set_params_holgaart1_foreach(input, output, left, right, fade, cancellationToken);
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
