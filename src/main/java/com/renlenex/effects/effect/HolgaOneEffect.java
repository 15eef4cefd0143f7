/*
 * Gives the image a toned look. The RenderScript path does it in two stages, a texture-based color
 * pass and a vignette; the native path makes one holgaart4buf call with the same values. apply
 * loads one of four texture assets chosen by the "textureIndex" enum, wraps it in ImageData, runs
 * the chosen path and disposes the texture afterwards. On the RenderScript path, the Holga passes
 * write output first and the vignette then runs on output in place (at fade 100 it copies the
 * original over it instead), so the order of those two calls matters.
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
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Applies the Holga One effect.
 *
 * <p>
 *     This effect provides a vintage-like color effect using a
 *     texture overlay and a vignette.
 * </p>
 *
 * <p>
 *     The Holga One Effect provides the following user-adjustable parameters:
 *         <li>Left. The strength of the texture pass.</li>
 *         <li>Right. The strength of the second color pass.</li>
 *         <li>Vignette. The amount of vignetting.</li>
 *         <li>Texture index. The texture to overlay.</li>
 * </p>
 */
class HolgaOneEffect extends MipmapEffect {

    /**
     * Indexed directly by the textureIndex enum's index, so the index must be 0 to 3. An index of
     * 4 or more throws ArrayIndexOutOfBoundsException in apply.
     */
    private static final  String[] FILE_NAMES = new String[] {
            "texture_1_2048.jpg",
            "texture_2_2048.jpg",
            "texture_3_2048.jpg",
            "texture_4_2048.jpg"
    };

    HolgaOneEffect(EffectsContext context) {
        super(context);
    }

    protected HolgaOneEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the Holga One effect to the original image, using parameters defined in
     * the given Map.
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

        NumberParameter fade = (NumberParameter) effectParameters.get("fade");
        NumberParameter leftParam = (NumberParameter) effectParameters.get("left");
        NumberParameter rightParam = (NumberParameter) effectParameters.get("right");
        NumberParameter vignetteParam = (NumberParameter) effectParameters.get("vignette");
        // Each of the five keys must be present with the cast type.
        EnumParameter textureIndex = (EnumParameter) effectParameters.get("textureIndex");

        int fadeInt = fade.getValue().intValue();
        int left = leftParam.getValue().intValue();
        int right = rightParam.getValue().intValue();
        // The value read from "vignette" is later passed as the vignette strength, not as its
        // type.
        int vignetteStrength = vignetteParam.getValue().intValue();
        int textureIndexInt = textureIndex.getIndex();

        //load texture
        Bitmap texture = getContext().getBitmapFromAssets("2048/" + FILE_NAMES[textureIndexInt],
                originalImage.getWidth(), originalImage.getHeight());
        // The texture is requested at the original's size and wrapped so both paths can read it.
        // It is disposed at the end of apply.
        ImageData textureImgData = new ImageData(texture);

        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {

            // fade is not passed to the texture passes; it reaches only the vignette stage below.
            applyHolgAartOnAllocation(originalImage.getAllocation(getRenderScript()), outputImage.getAllocation(getRenderScript()), textureImgData.getAllocation(getRenderScript()),
                    left, right, cancellationToken);

            // The same output allocation is both source and destination, so the vignette works on
            // the Holga result; at fade 100 its source is the original, which it copies unchanged.
            // type is fixed at 0, the slider value is the strength, and shape is fixed at 5.
            applyVignetteOnAllocation((fadeInt == 100 ? originalImage : outputImage).getAllocation(getRenderScript()),outputImage.getAllocation(getRenderScript()),0,vignetteStrength,5,fadeInt, cancellationToken);

            // Waits for the queued passes so the texture allocation is no longer in use when it is
            // disposed below.
            getRsFactory().getRenderScript().finish();
        } else {

            // The native call receives left, right, the vignette value and fade together, along
            // with the texture buffer and the texture's own size.
            EffectsWrapper.holgaart4buf(
                    originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    left,
                    right,
                    vignetteStrength,
                    textureImgData.getByteBuffer(),
                    textureImgData.getWidth(),
                    textureImgData.getHeight(),
                    fadeInt,
                    true,
                    nativeTaskIdProvider.start()
            );
        }

        //clean up
        textureImgData.dispose();

    }


    /**
     * Applies the Holgaart 4 algorithm to process the given image.
     *
     * @param input  the allocation holding the source image data
     * @param texture input texture
     * @param left strength of the texture pass
     * @param right strength of the second pass
     */
    public void applyHolgAartOnAllocation(Allocation input,
                                                Allocation output,
                                                Allocation texture,
                                                int left, int right,
                                                CancellationToken cancellationToken) {

        RSEffectFactory rsFactory = getRsFactory();

        // tempOut has output's type and is handed to both passes. It is destroyed only after the
        // second pass is queued, so it stays alive across both calls.
        Allocation tempOut = rsFactory.getAllocationOfType(output);
        rsFactory.mScriptHolgaart4_1invoke_set_params_holgaart4_1_foreach(input,output,texture,left, tempOut, cancellationToken);
        rsFactory.mScriptHolgaart4_2invoke_set_params_holgaart4_2_foreach(input,output,right, tempOut, cancellationToken);
        tempOut.destroy();
    }

    /**
     * Applies the vignette algorithm to process the given image.
     *
     * @param output  the allocation to hold the processed image data
     * @param strength the vignette strength
     * @param type the vignette type
     * @param fade the amount of fading; 100 copies the input image
     */
    public void applyVignetteOnAllocation(Allocation input,
                                                Allocation output,
                                                int type, int strength, int shape, int fade,
                                                CancellationToken cancellationToken) {
        // w and h from input's type size the copy, and they are also passed explicitly to the
        // vignette kernel.
        int w = input.getType().getX();
        int h = input.getType().getY();

        //If fade == 100, the effect is not rendered
        if (fade == 100) {
            // fade 100 skips the vignette kernel and copies input to output.
            output.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
        } else {
            RSEffectFactory rsFactory = getRsFactory();
            // For fade 0 to 99, fade is handed to the kernel, and there is no separate blend pass.
            rsFactory.mScriptVignetteinvoke_set_params_vignette_foreach(input, output, type, strength, shape, fade, w, h, cancellationToken);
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
