/*
 * Blends a texture overlay, stored as an asset, into the image using line, brightness, contrast
 * and fade settings. apply loads the overlay for the source's width and height, wraps it in
 * ImageData, runs either the RenderScript or the native path, and disposes the overlay afterwards.
 * The RenderScript path first makes single-channel gray copies of the overlay and the input, and
 * the bleaching script reads both as well as the colour input.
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

class BleachingEffect extends MipmapEffect {
    private static final String OVERLAY_FILE_NAME = "texture_2_2048.jpg";

    BleachingEffect(EffectsContext context) {
        super(context);
    }

    protected BleachingEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        int lines = ((NumberParameter) parameterValues.get("lines")).getValue().intValue();
        int brightness = ((NumberParameter) parameterValues.get("brightness")).getValue().intValue();
        int contrast = ((NumberParameter) parameterValues.get("contrast")).getValue().intValue();

        // The source's width and height are passed along with an asset path built from the 2048
        // folder and OVERLAY_FILE_NAME.
        final Bitmap overlay = getContext().getBitmapFromAssets(
                "2048/" + OVERLAY_FILE_NAME,
                sourceImage.getWidth(),
                sourceImage.getHeight());

        ImageData bitmapOverlayImageData = new ImageData(overlay);

        if (isRenderScriptEnabled(sourceImage.getWidth(), sourceImage.getHeight())) {
            applyBleachingOnAllocation(sourceImage.getAllocation(getRenderScript()),
                    destinationImage.getAllocation(getRenderScript()),
                    bitmapOverlayImageData.getAllocation(getRenderScript()),
                    lines, brightness, contrast, fade, cancellationToken);
            getRenderScript().finish();
        } else {
            // The native path receives the overlay's own buffer, width and height rather than the
            // source's dimensions.
            EffectsWrapper.bleaching4buf(
                    sourceImage.getByteBuffer(),
                    destinationImage.getByteBuffer(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    sourceImage.getWidth(),
                    sourceImage.getHeight(),
                    bitmapOverlayImageData.getByteBuffer(),
                    bitmapOverlayImageData.getWidth(),
                    bitmapOverlayImageData.getHeight(),
                    lines,
                    brightness,
                    contrast,
                    fade,
                    true,
                    taskIDProvider.start());

        }
        // Reached on both paths, once the overlay is no longer read.
        bitmapOverlayImageData.dispose();

    }

    public void applyBleachingOnAllocation(Allocation allocationInput,
                                           Allocation allocationOutput,
                                           Allocation allocationOverlay,
                                           int lines, int brightness,
                                           int constrast, int fade,
                                           CancellationToken cancellationToken) {

        final RSEffectFactory rsEffectFactory = getRsFactory();
        final int width = allocationInput.getType().getX();
        final int height = allocationInput.getType().getY();

        // At fade 100 no gray allocations are made and no script runs.
        if (fade == 100) {
            allocationOutput.copy2DRangeFrom(0, 0, width, height, allocationInput, 0, 0);
        } else {
            // The overlay's gray allocation is sized from the overlay allocation's own fields,
            // read the same way as the input's width and height.
            final Allocation allocationOverlayGray = rsEffectFactory.getAllocationElementU8(allocationOverlay.getType().getX(), allocationOverlay.getType().getY());
            rsEffectFactory.mScriptUtilsConvertToGrayforEach_root(allocationOverlay, allocationOverlayGray, cancellationToken);

            final Allocation allocationInputGrey = rsEffectFactory.getAllocationElementU8(width, height);
            rsEffectFactory.mScriptUtilsConvertToGrayforEach_root(allocationInput, allocationInputGrey, cancellationToken);
            // Needs both gray allocations filled first. They are destroyed right after this call,
            // so allocationOutput holds the only result.
            rsEffectFactory.mScriptBleachinginvoke_set_params_bleaching_foreach(
                    allocationInput,
                    allocationOutput,
                    lines,
                    brightness,
                    constrast,
                    fade,
                    allocationOverlayGray,
                    allocationInputGrey,
                    cancellationToken);
            allocationOverlayGray.destroy();
            allocationInputGrey.destroy();
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
