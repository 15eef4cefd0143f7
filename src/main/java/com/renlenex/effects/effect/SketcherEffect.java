/*
 * Produces a sketch-style image from eight map parameters, using either a RenderScript pipeline or
 * the native sketcher4buf routine, chosen per image by isRenderScriptEnabled on the source
 * dimensions. The RenderScript path converts the source to gray and runs a diff-blur on it with
 * two odd sizes. A first sketch pass then works on that mask, and one of two final passes picked
 * by mode writes the destination. Last, the source is blended back in by fade. Every intermediate
 * allocation is created and destroyed inside one call, so no state is kept between calls.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.ColorParameter;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class SketcherEffect extends MipmapEffect {
  SketcherEffect(EffectsContext context) {
    super(context);
  }

  protected SketcherEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    // Each key is read with an unchecked cast and unboxed, so every one of these parameters must
    // be present in the map with the matching parameter type.
    int size1 = ((NumberParameter) parameterMap.get("mask1")).getValue().intValue();
    int size2 = ((NumberParameter) parameterMap.get("mask2")).getValue().intValue();
    int fill1 = ((NumberParameter) parameterMap.get("magic1")).getValue().intValue();
    int fill2 = ((NumberParameter) parameterMap.get("magic2")).getValue().intValue();
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    int color1 = ((ColorParameter) parameterMap.get("color1")).getValue();
    int color2 = ((ColorParameter) parameterMap.get("color2")).getValue();
    int mode = ((EnumParameter) parameterMap.get("mode")).getIndex();

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applySketcherOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()),
              size1, size2, fill1, fill2, color1, color2, mode, fade, token);
      // Runs only after the RenderScript path has finished, never after the native call.
      getRsFactory().getRenderScript().finish();
    } else {
      // Source width and height are passed as both pairs of dimension arguments, and the
      // cancellation token is not used on this path.
      EffectsWrapper.sketcher4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              size1, size2, fill1, fill2, color1, color2, mode, fade, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applySketcherOnAllocation(Allocation srcAllocation, Allocation dstAllocation,
                                        int mask1, int mask2, int magic1, int magic2, int color1, int color2, int mode, int fade,
                                        CancellationToken token) {
    RSEffectFactory rs = getRsFactory();
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // A fade of 100 skips all processing: the source is handed to dstAllocation.copy2DRangeFrom and no script
    // runs.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }
    // Sizes are scaled against the shorter side with 500 as reference. For example, mask1 = 50 on
    // a 1000-pixel short side becomes 100. Integer division truncates, so small values on small
    // images fall to 0.
    mask1 = mask1 * Math.min(width, height) / 500;
    mask2 = mask2 * Math.min(width, height) / 500;

    Allocation bAllocation = rs.getAllocationElementU8(width, height);
    rs.mScriptUtilsConvertToGrayforEach_root(srcAllocation, bAllocation, token);
    Allocation tempAllocation = rs.getAllocationElementI32(width, height);
    Allocation mAllocation = rs.getAllocationElementU8(width, height);
    // OR-ing with 1 forces odd sizes: 100 becomes 101 and 0 becomes 1. tempAllocation is 32-bit
    // scratch space for this call only and is destroyed right after.
    rs.mScriptUtilsDiffBlurGrayinvoke_set_params_utils_diff_blur_gray_foreach(1 | mask1, 1 | mask2,
            bAllocation, tempAllocation, mAllocation, token);
    tempAllocation.destroy();
    rs.mScriptSketcher_1invoke_set_params_sketcher_1_foreach(magic1, magic2, mAllocation, token);
    // Mode index 1 picks the two-color pass. Any other index picks the pass that also takes fade
    // and the gray image, which is why bAllocation is destroyed only after this branch.
    if (mode == 1)
      rs.mScriptSketcher_2invoke_set_params_sketcher_2_foreach(dstAllocation, color1, color2,
              mAllocation, token);
    else
      rs.mScriptSketcher_3invoke_set_params_sketcher_3_foreach(dstAllocation, color1, color2, fade,
              bAllocation, mAllocation, token);
    bAllocation.destroy();
    mAllocation.destroy();

    // The destination is blended with the source at alpha (100 - fade) * 255 / 100, so fade 30
    // gives 178. Fade 0 skips the blend entirely.
    if (fade != 0) {
      rs.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(srcAllocation, dstAllocation, (100 - fade) * 255 / 100, token);
    }
  }
}
