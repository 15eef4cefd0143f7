/*
 * Renders the image as a pattern of dots. The input is converted to a gray map, the map goes
 * through a dot-size stage and a box blur sized from the shorter side, and a final kernel combines
 * the color input, the gray map, contrast and fade into output. apply picks this RenderScript
 * pipeline or the native halftonedots4buf call by image size, and passes pointSize, contrast and
 * fade unchanged to either one.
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

/**
 * Applies the halftone dots effect.
 * <p>
 *     The Halftone Dots Effect provides an emulation for the halftone
 *     dots like defects on a printed picture. This effect produces image
 *     where the colour is represented by small dots, like a linework
 *     illustration.
 * </p>
 *
 * <p>
 *     The halftone Dots Effect provides the following user-adjustable parameters:
 *         <li>Contrast. The image contrast.</li>
 *         <li>Dots Size. The printed dots size, relative to the smaller image side.</li>
 * </p>
 */
class HalftoneDotsEffect extends MipmapEffect {

    HalftoneDotsEffect(EffectsContext context) {
        super(context);
    }

    protected HalftoneDotsEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the halftone dots algorithm on the original image, using parameters
     * defined in the given Map.
     *
     * @param originalImage the original image
     * @param outputImage the output image
     * @param effectParameters the effect parameters
     * @param cancellationToken signals effect cancellation
     * @param nativeTaskIdProvider stores  Native Task Id
     */
    @Override
    protected void apply(
            final ImageData originalImage,
            final ImageData outputImage,
            Map<String, Parameter<?>> effectParameters,
            CancellationToken cancellationToken,
            EffectsWrapper.NativeTaskIDProvider nativeTaskIdProvider) {

        // Each of "fade", "pointSize" and "contrast" must be a NumberParameter, and its value is
        // truncated to int.
        NumberParameter fadeParam = (NumberParameter) effectParameters.get("fade");
        NumberParameter pointSizeParam = (NumberParameter) effectParameters.get("pointSize");
        NumberParameter contrastParam = (NumberParameter) effectParameters.get("contrast");

        int pointSize = pointSizeParam.getValue().intValue();
        int contrast = contrastParam.getValue().intValue();
        int fade = fadeParam.getValue().intValue();

        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {
            applyHalftoneDotsOnAllocation(originalImage.getAllocation(getRenderScript()),
                    outputImage.getAllocation(getRenderScript()),
                    pointSize,
                    contrast,
                    fade,
                    cancellationToken);

            // Waits for the queued kernels so output is complete when apply returns.
            getRsFactory().getRenderScript().finish();
        } else {

            EffectsWrapper.halftonedots4buf(originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    pointSize,
                    contrast,
                    fade,
                    true,
                    nativeTaskIdProvider.start());
        }
    }

    /**
     * Applies halftone dots algorithm to process the given image.
     *
     * @param pointSize the dots size
     * @param contrast the image contrast
     * @param fade the fade factor
     */
    public void applyHalftoneDotsOnAllocation(Allocation input,
                                                    Allocation output,
                                                    int pointSize,
                                                    int contrast,
                                                    int fade,
                                                    CancellationToken cancellationToken) {

        RSEffectFactory rsFactory = getRsFactory();

        int width = input.getType().getX();
        int height = input.getType().getY();

        /* In case the fade amount is 100, the input is copied unchanged. */
        if (fade == 100){
            // fade 100 copies input without creating the gray allocation.
            output.copy2DRangeFrom(0,0,width,height,input,0,0);
        } else {

            // gray is a one-channel 8-bit map of the input. The stages below modify it in place,
            // and it is destroyed at the end.
            Allocation gray = rsFactory.getAllocationElementU8(width,height);

            rsFactory.mScriptUtilsConvertToGrayforEach_root(input, gray,cancellationToken);

            int m = Math.min(width,height);

            // Dot size scales with the shorter side: for 800x600 and pointSize 50, sti = 600 * 50
            // / 2000 = 15. At the same size, pointSize 3 gives 1800 / 2000 = 0.
            int sti = m * pointSize / 2000;

            // When sti is 0, the first dot stage is skipped.
            if(sti > 0) {
                rsFactory.mScriptHalftonedots_1invoke_set_params_halftonedots_1_foreach(gray,sti,cancellationToken);
            }

            // The blur runs in place on gray with an odd kernel: sti 15 stays 15, 16 becomes 17,
            // and 0 becomes 1, so this step runs even when sti is 0.
            rsFactory.multiBoxConvolveGray(gray,gray,sti | 1,1, cancellationToken);

            // fade goes into the final kernel rather than into a separate blend pass, and gray
            // must still be alive at this call.
            rsFactory.mScriptHalftonedots_2invoke_set_params_halftonedots_2_foreach(input, output, contrast, fade, gray, cancellationToken);

            gray.destroy();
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
