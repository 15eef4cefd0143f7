/*
 * Builds a paper-and-lines look from two texture images loaded from assets at the source image's
 * size. apply then runs either a RenderScript pipeline or the native grannyspaper4buf call with
 * lines, brightness, contrast and fade. The RenderScript pipeline converts both textures and the
 * input to gray and hands all three gray maps to one kernel that writes output. apply owns the two
 * texture ImageData wrappers and disposes them after either branch.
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

/**
 *
 * <p>
 *     This effect applies Granny's Paper effect to the original image.
 * </p>
 * The Granny's Paper Effect provides the following user-adjustable parameters:
 *     <li>Brightness: adjusts image brightness</li>
 *     <li>Contrast: adjust image contrast</li>
 *     <li>Lines: comes from textures that applied as overlay on top of an image to add lines</li>
 */
class GrannysPaperEffect extends MipmapEffect {

    /**
     * Both names are joined to the "2048/" folder in apply. tex1 is loaded from
     * OVERLAY_1_FILE_NAME and tex2 from OVERLAY_2_FILE_NAME, so these constants decide which asset
     * fills which texture slot.
     */
    private static final  String OVERLAY_2_FILE_NAME = "texture_1_2048.jpg";
    private static final  String OVERLAY_1_FILE_NAME = "texture_3_2048.jpg";

    /**
     * Constructor
     * @param context
     */
    GrannysPaperEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Constructor
     * @param source
     */
    protected GrannysPaperEffect(Parcel source) {
        super(source);
    }

    /**
     * Applies the Granny's Paper effect to the original image, using parameters defined in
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

        //read parameters
        NumberParameter fadeParam = (NumberParameter) effectParameters.get("fade");
        // fade is read on the line above. All four keys must exist as NumberParameter, or the cast
        // or the getValue call fails.
        NumberParameter linesParam = (NumberParameter) effectParameters.get("lines");
        NumberParameter brightParam = (NumberParameter) effectParameters.get("brightness");
        NumberParameter contrastParam = (NumberParameter) effectParameters.get("contrast");

        int lines = linesParam.getValue().intValue();
        int brightness = brightParam.getValue().intValue();
        int contrast = contrastParam.getValue().intValue();
        int fade = fadeParam.getValue().intValue();

        //load textures
        Bitmap tex1 = getContext().getBitmapFromAssets("2048/" + OVERLAY_1_FILE_NAME,
                originalImage.getWidth(), originalImage.getHeight());
        // Both textures are requested at the original's width and height. The native call still
        // receives each texture's own width and height from its ImageData.
        Bitmap tex2 = getContext().getBitmapFromAssets("2048/" + OVERLAY_2_FILE_NAME,
                originalImage.getWidth(), originalImage.getHeight());

        // The wrappers give both paths what they read: an Allocation for RenderScript and a
        // ByteBuffer for the native call. Both are disposed at the end of apply.
        ImageData tex1Img = new ImageData(tex1);
        ImageData tex2Img = new ImageData(tex2);

        if (isRenderScriptEnabled(originalImage.getWidth(), originalImage.getHeight())) {
            applyGrannysPaperOnAllocation(originalImage.getAllocation(getRenderScript()),
                    outputImage.getAllocation(getRenderScript()),
                    tex1Img.getAllocation(getRenderScript()),
                    tex2Img.getAllocation(getRenderScript()),
                    lines,
                    brightness,
                    contrast,
                    fade,
                    cancellationToken);

            // Blocks until the queued kernels are done, so the texture allocations are not
            // disposed while a kernel may still read them.
            getRenderScript().finish();
        } else {
            // fade 100 gets no Java-side shortcut on this path; the value goes to the native call
            // unchanged.
            EffectsWrapper.grannyspaper4buf(
                    originalImage.getByteBuffer(),
                    outputImage.getByteBuffer(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    originalImage.getWidth(),
                    originalImage.getHeight(),
                    tex1Img.getByteBuffer(),
                    tex1Img.getWidth(),
                    tex1Img.getHeight(),
                    tex2Img.getByteBuffer(),
                    tex2Img.getWidth(),
                    tex2Img.getHeight(),
                    lines,
                    brightness,
                    contrast,
                    fade,
                    true,
                    nativeTaskIdProvider.start()
            );
        }

        //clean up
        tex1Img.dispose();
        // Both textures are disposed on both branches, and on the RenderScript path only after
        // finish().
        tex2Img.dispose();
    }

    /**
     * Applies granny's paper to the given image.
     *
     * @param input input image
     * @param output processed image
     * @param tex1 texture 1
     * @param tex2 texture 2
     * @param lines percentile of the overlay applied to the image to produce lines emulation
     * @param brightness amount of brightness and darkness applied to the image
     * @param contrast amount of contrast applied to the image
     * @param fade the amount of fading; 100 copies the input image
     */
    public void applyGrannysPaperOnAllocation(Allocation input, Allocation output, Allocation tex1, Allocation tex2,
                                              int lines, int brightness, int contrast, int fade,
                                              CancellationToken cancellationToken) {

        RSEffectFactory rsFactory = getRsFactory();

        int w = input.getType().getX();
        int h = input.getType().getY();

        // In case the fade amount is 100, the input is copied unchanged.
        if (fade == 100){
            // fade 100 copies input and skips creating the three gray allocations.
            output.copy2DRangeFrom(0,0,w,h,input,0,0);
        } else {
            //Convert textures to gray
            Allocation tex1Gray = rsFactory.getAllocationElementU8(tex1.getType().getX(),tex1.getType().getY());
            // Each texture's gray map is sized from that texture's own type rather than from w and
            // h.
            rsFactory.mScriptUtilsConvertToGrayforEach_root(tex1, tex1Gray, cancellationToken);

            Allocation tex2Gray = rsFactory.getAllocationElementU8(tex2.getType().getX(),tex2.getType().getY());
            rsFactory.mScriptUtilsConvertToGrayforEach_root(tex2, tex2Gray, cancellationToken);

            // The input gets a gray copy too. The grannyspaper kernel receives the color input
            // plus all three gray maps.
            Allocation inputGray = rsFactory.getAllocationElementU8(w,h);
            rsFactory.mScriptUtilsConvertToGrayforEach_root(input, inputGray, cancellationToken);

            // fade is handed to the kernel itself; this method has no separate constant-alpha
            // pass.
            rsFactory.mScriptGrannyspaperinvoke_set_params_grannyspaper_foreach(input, output, lines, brightness, contrast, fade,
                                                                                tex1Gray, tex2Gray, inputGray, cancellationToken);
            // The three temporary allocations are freed only after the kernel that reads them has
            // been queued.
            tex1Gray.destroy();
            tex2Gray.destroy();
            inputGray.destroy();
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
