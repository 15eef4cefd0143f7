/*
 * Declares, without bodies, the calls effects make into an application-provided RenderScript
 * implementation. getRenderScript exposes the context, and the getAllocation* calls supply
 * buffers. Every kernel or helper call takes those buffers, plain int or float settings and a
 * trailing CancellationToken. None of these calls returns a value, so the only outputs their
 * signatures show are the Allocation or Bitmap arguments. Scripts split into numbered steps (_1,
 * _2, _3) share a buffer argument between steps, such as tempout for the HDR pair or mAllocation
 * for the three sketcher steps.
 */
package com.renlenex.effects;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import bolts.CancellationToken;

import java.util.ArrayList;

/**
 * The RenderScript side of the effects: a RenderScript context, allocations of the element types
 * the effects use, and one call per compiled script kernel (named after the script and its
 * invokable or root function) plus the shared convolution helpers. Effects call these when the
 * context enables RenderScript and the effect has a RenderScript path; otherwise they take the
 * native buffer path. The application supplies the concrete factory, built with its compiled
 * scripts, as the class given to EffectsContext (it needs a public constructor taking a Context);
 * with none, RenderScript stays off.
 */
public abstract class RSEffectFactory {

    /**
     * Allocations handed to the kernel calls should be created against this same context, since
     * RenderScript does not let a script use allocations from another context.
     */
    public abstract RenderScript getRenderScript();

    /**
     * Releases the scripts; EffectsContext then finishes and destroys the RenderScript context.
     */
    public abstract void destroy();

    /**
     * Shares its point geometry (centersX, centersY, pointRadius, pinpointRadius), lDatAllocs,
     * pointsCount and tolerance with applySelectiveAdjustmentMask. On top of these it takes seven
     * float arrays, brightness through temp, that the mask call does not take.
     */
    public abstract void applySelectiveAdjustment(Allocation src, Allocation dst, int width, int height, ArrayList<Allocation> lDatAllocs, int[] centersX, int[] centersY, int[] pointRadius, int[] pinpointRadius, float[] brightness, float[] contrast, float[] saturation, float[] hue, float[] shadows, float[] highlights, float[] temp, int pointsCount, int tolerance, CancellationToken token);
    /**
     * Takes one pixel coordinate (pixelX, pixelY) rather than a width and height, unlike the other
     * selective-adjustment calls.
     */
    public abstract void applySelectiveAdjustmentCalcAdjustDiff(Allocation src, Allocation dst, int pixelX, int pixelY, CancellationToken token);
    /**
     * Takes activePointIndex where applySelectiveAdjustment takes the adjustment arrays, and lists
     * lDatAllocs after the geometry rather than before it. Arguments therefore cannot be passed
     * across between the two calls in the same order.
     */
    public abstract void applySelectiveAdjustmentMask(Allocation src, Allocation dst, int width, int height, int activePointIndex, int[] centersX, int[] centersY, int[] pointRadius, int[] pinpointRadius, ArrayList<Allocation> lDatAllocs, int pointsCount, int tolerance, CancellationToken token);
    /**
     * Takes only a source and destination plus the token, with no size or settings.
     */
    public abstract void applySelectiveAdjustmentUtilsRGBAtoLAB(Allocation src, Allocation dst, CancellationToken token);
    /**
     * Each getAllocationElement* call takes a width and height (named w and h here) and none takes
     * a token, so cancellation cannot reach them through one.
     */
    public abstract Allocation getAllocationElementF32(int w, int h);
    public abstract Allocation getAllocationElementI32(int width, int height);
    public abstract Allocation getAllocationElementI32_3(int width, int height);
    public abstract Allocation getAllocationElementU32_3(int width, int height);
    public abstract Allocation getAllocationElementU8(int width, int height);
    public abstract Allocation getAllocationElementUnsigned_8Pixel_A(int width, int height);
    /**
     * The only call in this class that turns a Bitmap into an Allocation.
     */
    public abstract Allocation getAllocationFromBitmap(Bitmap resizedCurve);
    /**
     * Takes an existing Allocation as its only argument rather than a size.
     */
    public abstract Allocation getAllocationOfType(Allocation allocationOutput);
    /**
     * Argument order varies from script to script. Here input and output come first, but Bleaching
     * puts its two extra allocations after the ints, while Comicboom puts renderScriptTexture
     * before them.
     */
    public abstract void mScriptBlackandwhiteinvoke_set_params_blackandwhite_foreach(Allocation input, Allocation output, int blackAndWhiteMode, int blackAndWhiteAmount, CancellationToken token);
    public abstract void mScriptBleachinginvoke_set_params_bleaching_foreach(Allocation allocationInput, Allocation allocationOutput, int lines, int brightness, int contrast, int fade, Allocation allocationOverlayGray, Allocation allocationInputGrey, CancellationToken token);
    /**
     * Takes no source or destination, only two gamma ints and diffBlurOutput. Cartoonizer_2 and
     * mScriptUtilsDiffBlurGray take an Allocation of the same name.
     */
    public abstract void mScriptCartoonizer_1invoke_set_params_cartoonizer_1_foreach(int gamma1, int gamma2, Allocation diffBlurOutput, CancellationToken token);
    /**
     * Takes no int or float settings, only allocationOutput, diffBlurOutput and the token, as the
     * other forEach_root calls also take only allocations and a token.
     */
    public abstract void mScriptCartoonizer_2forEach_root(Allocation allocationOutput, Allocation diffBlurOutput, CancellationToken token);
    public abstract void mScriptComicboominvoke_set_params_comicboom_foreach(Allocation in, Allocation out, Allocation renderScriptTexture, int paramLines, int paramBrightness, int paramFade, Allocation gray, CancellationToken token);
    public abstract void mScriptContoursinvoke_set_params_contours_foreach(Allocation in, Allocation out, int paramLines, int paramBrightness, int paramContrast, int paramFade, Allocation gray, CancellationToken token);
    /**
     * Crossprocessing and Crossprocess are separate entries with different argument lists: this
     * one takes contrast and amount as floats plus mode and fade, while the next takes only mode
     * and fade.
     */
    public abstract void mScriptCrossprocessinginvoke_set_params_crossprocessing_foreach(Allocation input, Allocation output, float contrast, float amount, int mode, int fade, CancellationToken token);
    public abstract void mScriptCrossprocessinvoke_set_params_crossprocess_foreach(Allocation in, Allocation out, int paramMode, int paramFade, CancellationToken token);
    public abstract void mScriptDuskinvoke_set_params_dusk_foreach(Allocation in, Allocation out, int paramFade, CancellationToken token);
    public abstract void mScriptEffect12invoke_set_params_effect_12_foreach(Allocation input, Allocation output, int fadePercent, CancellationToken token);
    public abstract void mScriptEffect13invoke_set_params_effect_13_foreach(Allocation input, Allocation output, int percents, CancellationToken token);
    public abstract void mScriptEffect14invoke_set_params_effect_14_foreach(Allocation input, Allocation output, int fade, CancellationToken token);
    public abstract void mScriptFocalZoominvoke_set_params_focalzoom_foreach(Allocation input, Allocation output, int blurStrength, int centerX, int centerY, CancellationToken token);
    public abstract void mScriptGrannyspaperinvoke_set_params_grannyspaper_foreach(Allocation input, Allocation output, int lines, int brightness, int contrast, int fade, Allocation tex1Gray, Allocation tex2Gray, Allocation inputGray, CancellationToken token);
    /**
     * HDR_1 and HDR_2 have identical signatures, including the float unsharpMask and the shared
     * tempout; they differ only in which script entry is named.
     */
    public abstract void mScriptHDR_1invoke_set_params_hdr_1_foreach(Allocation input, Allocation output, float unsharpMask, Allocation tempout, CancellationToken token);
    public abstract void mScriptHDR_2invoke_set_params_hdr_2_foreach(Allocation input, Allocation output, float unsharpMask, Allocation tempout, CancellationToken token);
    /**
     * Takes only gray and sti. Halftonedots_2 receives an allocation with the same name, gray,
     * after its contrast and fade.
     */
    public abstract void mScriptHalftonedots_1invoke_set_params_halftonedots_1_foreach(Allocation gray, int sti, CancellationToken token);
    public abstract void mScriptHalftonedots_2invoke_set_params_halftonedots_2_foreach(Allocation input, Allocation output, int contrast, int fade, Allocation gray, CancellationToken token);
    public abstract void mScriptHolgaart1invoke_set_params_holgaart1_foreach(Allocation input, Allocation output, int left, int right, int fade, CancellationToken token);
    /**
     * Holgaart4_1 takes texture and left, Holgaart4_2 takes right, and both take tempOut.
     * Holgaart1 instead takes left, right and fade in one call.
     */
    public abstract void mScriptHolgaart4_1invoke_set_params_holgaart4_1_foreach(Allocation input, Allocation output, Allocation texture, int left, Allocation tempOut, CancellationToken token);
    public abstract void mScriptHolgaart4_2invoke_set_params_holgaart4_2_foreach(Allocation input, Allocation output, int right, Allocation tempOut, CancellationToken token);
    /**
     * Takes cols and rows besides the two allocations, whereas calls such as Dusk or Effect12 get
     * no size argument at all.
     */
    public abstract void mScriptLomoinvoke_set_params_lomo_foreach(Allocation inImageAllocation, Allocation destImageAllocation, float vignette, float contrast, float mapping, int lomoMode, int fade, int cols, int rows, CancellationToken token);
    /**
     * Has no output allocation: it takes the input, hue, value, saturation and tempAllocation,
     * which Motionblur_2 also takes.
     */
    public abstract void mScriptMotionblur_1invoke_set_params_motionblur_1_foreach(Allocation inputAllocation, int hue, int value, int saturation, Allocation tempAllocation, CancellationToken token);
    public abstract void mScriptMotionblur_2invoke_set_params_motionblur_2_foreach(Allocation inputAllocation, Allocation outputAllocation, int distance, int angle, int noiseCorrection, int fade, Allocation tempAllocation, CancellationToken token);
    public abstract void mScriptNeoncolainvoke_set_params_neoncola_foreach(Allocation inputAllocation, Allocation outputAllocation, int lines, int brightness, int contrast, int fade, Allocation gray, CancellationToken token);
    /**
     * Takes allocationInput and allocationTemp only; Orton_2 takes both again together with its
     * output and settings.
     */
    public abstract void mScriptOrton_1forEach_root(Allocation allocationInput, Allocation allocationTemp, CancellationToken token);
    public abstract void mScriptOrton_2invoke_set_params_orton_2_foreach(Allocation allocationInput, Allocation allocationOutput, int amount, int upperIntensity, int fade, Allocation allocationTemp, CancellationToken token);
    public abstract void mScriptPastelperfectinvoke_set_params_pastelperfect_foreach(Allocation src, Allocation dst, int lines, int brightness, int contrast, int fade, Allocation scaledLine, Allocation resizedLine, CancellationToken token);
    /**
     * Pencil_1 takes gray8, xImg and yImg. Pencil_2, named with an extra underscore before
     * forEach_root, takes dst and gray8, and the tent convolve helpers also take an xImg.
     */
    public abstract void mScriptPencil_1invoke_set_params_pencil_1_foreach(Allocation gray8, Allocation xImg, Allocation yImg, CancellationToken token);
    public abstract void mScriptPencil_2_forEach_root(Allocation dst, Allocation gray8, CancellationToken token);
    public abstract void mScriptPosterizeinvoke_set_params_posterize_foreach(Allocation src, Allocation dst, int colors, Allocation curveAllocation, CancellationToken token);
    public abstract void mScriptSeafoamLightCrossinvoke_set_params_seafoam_light_cross_foreach(Allocation allocationIn, Allocation allocationOut, int fade, CancellationToken token);
    public abstract void mScriptSharpenDodgerinvoke_set_params_sharpen_dodger_foreach(Allocation allocationIn, Allocation allocationOut, int fade, int width, int height, CancellationToken token);
    /**
     * Sketcher_1 takes no destination, only magic1, magic2 and mAllocation. Sketcher_2 and
     * Sketcher_3 both take dstAllocation and mAllocation, and only Sketcher_3 adds fade and
     * bAllocation.
     */
    public abstract void mScriptSketcher_1invoke_set_params_sketcher_1_foreach(int magic1, int magic2, Allocation mAllocation, CancellationToken token);
    public abstract void mScriptSketcher_2invoke_set_params_sketcher_2_foreach(Allocation dstAllocation, int color1, int color2, Allocation mAllocation, CancellationToken token);
    public abstract void mScriptSketcher_3invoke_set_params_sketcher_3_foreach(Allocation dstAllocation, int color1, int color2, int fade, Allocation bAllocation, Allocation mAllocation, CancellationToken token);
    public abstract void mScriptSketchupinvoke_set_params_sketchup_foreach(Allocation allocationIn, Allocation allocationOut, int linesSize, int brightness, int contrast, int fade, Allocation allocationTextureU8, Allocation allocationInU8, CancellationToken token);
    public abstract void mScriptSmartblureinvoke_set_params_smartblur_foreach(Allocation srcAllocation, Allocation dstAllocation, int detail, int strength, Allocation blurAllocation, Allocation bwAllocation, CancellationToken token);
    public abstract void mScriptSofteninvoke_set_params_soften_foreach(Allocation srcAllocation, Allocation dstAllocation, int fade, Allocation blurAllocation, CancellationToken token);
    /**
     * Stenciler_1 takes srcAllocation, width, height and vignetteAllocation but no destination.
     * Stenciler_2 takes dstAllocation and paperAllocation along with the same vignetteAllocation.
     */
    public abstract void mScriptStenciler_1invoke_set_params_stenciler_1_foreach(Allocation srcAllocation, float vignette, int intensity, float gamma, int width, int height, Allocation vignetteAllocation, CancellationToken token);
    public abstract void mScriptStenciler_2invoke_set_params_stenciler_2_foreach(Allocation srcAllocation, Allocation dstAllocation, Allocation paperAllocation, int color, int fade, Allocation vignetteAllocation, CancellationToken token);
    public abstract void mScriptSunlesstaninvoke_set_params_sunlesstan_foreach(Allocation srcAllocation, Allocation dstAllocation, int mode, int fade, CancellationToken token);
    public abstract void mScriptTintAndTemperatureinvoke_set_params_tint_and_temperature_foreach(Allocation srcAllocation, Allocation dstAllocation, float tint, float temperature, int fade, CancellationToken token);
    public abstract void mScriptTranquilinvoke_set_params_tranquil_foreach(Allocation srcAllocation, Allocation dstAllocation, int contrast, int brightness, int fade, CancellationToken token);
    public abstract void mScriptUnitedcolorsinvoke_set_params_unitedcolors_foreach(Allocation inputAllocation, Allocation outputAllocation, int mode, int color1, int color2, int fade, CancellationToken token);
    /**
     * Takes the output allocation and nine ints, value1 to value9, with no separate input
     * allocation.
     */
    public abstract void mScriptUtilsApplyColorMatrixinvoke_set_params_utils_apply_color_matrix_foreach(Allocation out, int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, CancellationToken token);
    public abstract void mScriptUtilsBlendWithModeinvoke_set_params_utils_blend_with_mode_foreach(Allocation input, Allocation output, int mode, CancellationToken token);
    public abstract void mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(Allocation allocationInput, Allocation allocationOutput, int alpha, CancellationToken token);
    /**
     * This call, mScriptUtilsCreateIntegralImage and
     * scriptfieldScriptUtilsConvertYUVToRGBAforEach_root all take an allocation named
     * utilsImageInt323. The last two also share utilsIntegralImageData.
     */
    public abstract void mScriptUtilsConvertRGBAToYUVinvoke_set_params_RGBA_to_YUV_foreach(Allocation source, int lightness, int thresholdRm, int multi, Allocation utilsImageInt323, CancellationToken token);
    public abstract void mScriptUtilsConvertToGrayforEach_root(Allocation allocationOverlay, Allocation allocationOverlayGray, CancellationToken token);
    public abstract void mScriptUtilsCreateIntegralImageinvoke_set_params_utils_image_integral(Allocation utilsImageInt323, Allocation utilsIntegralImageData, CancellationToken token);
    /**
     * Takes the radius range first, then grayscaleSrc, intermediateBuffer and diffBlurOutput.
     */
    public abstract void mScriptUtilsDiffBlurGrayinvoke_set_params_utils_diff_blur_gray_foreach(int minRadius, int maxRadius, Allocation grayscaleSrc, Allocation intermediateBuffer, Allocation diffBlurOutput, CancellationToken token);
    /**
     * Takes the centre and two radii with a single alpha allocation. MaskAlphaBlend takes an alpha
     * allocation alongside its input and output.
     */
    public abstract void mScriptUtilsDrawCircularGradientMaskinvoke_set_params_utils_draw_circular_gradient_mask_foreach(int centerX, int centerY, Allocation alpha, int innerRadius, int outerRadius, CancellationToken token);
    public abstract void mScriptUtilsDrawCircularGradientinvoke_set_params_utils_draw_circular_gradient_foreach(Allocation in, Allocation out, float paramVignette, int width, int height, int value5, CancellationToken token);
    public abstract void mScriptUtilsMaskAlphaBlendinvoke_set_params_utils_mask_alpha_blend_foreach(Allocation input, Allocation output, Allocation alpha, CancellationToken token);
    /**
     * The nine float settings are numbered value2 to value10.
     */
    public abstract void mScriptUtilsPSTPhotoFilterinvoke_set_params_utils_pst_photo_filter_foreach(Allocation inputAllocation, Allocation outputAllocation, float value2, float value3, float value4, float value5, float value6, float value7, float value8, float value9, float value10, CancellationToken token);
    /**
     * Overloaded: the next declaration is the same call with an extra int value2 before the token,
     * so callers choose the version by whether they pass that int.
     */
    public abstract void mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(Allocation xImg, Allocation tmp, CancellationToken token);
    public abstract void mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(Allocation xImg, Allocation tmp, int value2, CancellationToken token);
    /**
     * VignetteOrchid_1 and WarmingAmber_1 and _2 take only an output allocation and the token,
     * with no input and no settings.
     */
    public abstract void mScriptVignetteOrchid_1forEach_root(Allocation outputAllocation, CancellationToken token);
    public abstract void mScriptVignetteOrchid_2invoke_set_params_vignette_orchid_2_foreach(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token);
    /**
     * Takes w and h after type, strength, shape and fade.
     */
    public abstract void mScriptVignetteinvoke_set_params_vignette_foreach(Allocation input, Allocation output, int type, int strength, int shape, int fade, int w, int h, CancellationToken token);
    public abstract void mScriptVintageIvoryinvoke_set_params_vintage_ivory_foreach(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token);
    public abstract void mScriptVintageinvoke_set_params_vintage_foreach(Allocation allocationInput, Allocation allocationOutput, float amount, int mode, int fade, CancellationToken token);
    public abstract void mScriptWarmingAmber_1forEach_root(Allocation outputAllocation, CancellationToken token);
    public abstract void mScriptWarmingAmber_2forEach_root(Allocation outputAllocation, CancellationToken token);
    public abstract void mScriptWarmingAmber_3invoke_set_params_warming_amber_3_foreach(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token);
    public abstract void mScriptYestercolorinvoke_set_params_yestercolor_foreach(Allocation inputAllocation, Allocation outputAllocation, int fade, Allocation throughGrayAllocation, Allocation gaussianedAllocation, CancellationToken token);
    /**
     * Works on a Bitmap rather than an Allocation and returns nothing, so its result can only
     * reach the caller through that Bitmap or through state kept by the factory.
     */
    public abstract void medianBlur(Bitmap medianedBitmap, int channels, int medianRadiusScaled, CancellationToken token);
    /**
     * multiBoxConvolve and multiBoxConvolveGray have the same shape: two allocations, two ints and
     * the token.
     */
    public abstract void multiBoxConvolve(Allocation allocationTemp, Allocation allocationOutput, int blurValue, int value3, CancellationToken token);
    public abstract void multiBoxConvolveGray(Allocation gray, Allocation gray2, int value2, int value3, CancellationToken token);
    /**
     * Takes two allocations, four floats and then two ints.
     */
    public abstract void pstShadowsAndHighlights(Allocation output, Allocation output2, float value2, float value3, float value4, float value5, int value6, int value7, CancellationToken token);
    /**
     * The only entry here prefixed scriptfield rather than mScript.
     */
    public abstract void scriptfieldScriptUtilsConvertYUVToRGBAforEach_root(Allocation dest, int spotRad, int shape, int s, int radius, Allocation utilsImageInt323, Allocation utilsIntegralImageData, CancellationToken token);
    /**
     * Takes an int and then a float, whereas the HDR entries take a single float named
     * unsharpMask.
     */
    public abstract void unsharpMask(Allocation input, Allocation output, int value2, float value3, CancellationToken token);
}
