/*
 * Applies a fisheye distortion around a chosen center point. apply reads the "x", "y" and "radius"
 * number parameters and passes them, with the source and destination pixel buffers, to a single
 * native call. There is no RenderScript branch, so images of every size take the native buffer
 * path, and hasRenderScript reports false to match.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Applies the Fish Eye effect.
 *
 * <p>
 *     The Fish Eye effect provides an fisheye like effect whereby the
 *     width and height are zoomed by varying amounts depending on how far
 *     the pixel is from the center of the effect.
 * </p>
 *
 * <p>
 *     The Fish Eye Effect provides the following user-adjustable parameters:
 *         <li>X - horizontal position of the effect center</li>
 *         <li>Y - vertical position of the effect center</li>
 *         <li>Radius - the radius of the fisheye effect.</li>
 * </p>
 */
class FishEyeEffect extends MipmapEffect  {

    /**
     * Constructor
     * @param context
     */
    FishEyeEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Constructor
     * @param source
     */
    protected FishEyeEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the fish eye effect to the original image, using parameters defined in
     * the given Map. This effect uses the C API and does not
     * use Renderscript.
     *
     * @param originalImage the original image
     * @param outputImage the output image
     * @param effectParameters the effect parameters
     * @param cancellationToken cancelation signal
     * @param nativeTaskIdProvider provides Native Task ID
     */
    @Override
    protected void apply(
            ImageData originalImage,
            ImageData outputImage,
            Map<String, Parameter<?>> effectParameters,
            CancellationToken cancellationToken,
            EffectsWrapper.NativeTaskIDProvider nativeTaskIdProvider) {

        // Each lookup is cast straight to NumberParameter. A missing key fails with a
        // NullPointerException at the getValue call below, and a parameter of another type fails
        // with a ClassCastException here.
        NumberParameter xParam = (NumberParameter) effectParameters.get("x");
        NumberParameter yParam = (NumberParameter) effectParameters.get("y");
        NumberParameter radiusParam = (NumberParameter) effectParameters.get("radius");

        // intValue truncates toward zero, so a stored 10.9 reaches the native call as 10 and -0.5
        // reaches it as 0.
        int x = xParam.getValue().intValue();
        int y = yParam.getValue().intValue();
        int r = radiusParam.getValue().intValue();

        // The original's width and height fill both size pairs. nativeTaskIdProvider.start() is
        // evaluated as the last argument, so it runs exactly once per apply.
        EffectsWrapper.fisheye4buf(
                originalImage.getByteBuffer(),
                outputImage.getByteBuffer(),
                originalImage.getWidth(),
                originalImage.getHeight(),
                originalImage.getWidth(),
                originalImage.getHeight(),
                x, y, r,
                true,
                nativeTaskIdProvider.start());
    }

    /**
     * See {@link Effect#hasRenderScript()}
     *
     */
    @Override
    public boolean hasRenderScript() {
        // Must stay false because apply has no RenderScript branch.
        return false;
    }
}
