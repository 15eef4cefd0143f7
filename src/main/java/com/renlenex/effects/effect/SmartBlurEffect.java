/*
 * Blurs the image while keeping detail, by mixing the source with a box-blurred copy under control
 * of a gray version of the source. apply turns hardness into detail and dispatches to the
 * RenderScript path or the native smartblur4buf routine. On the RenderScript path a blurred
 * allocation and a gray allocation are built first. Both are handed to the smart-blur script with
 * the source and destination, then destroyed.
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

class SmartBlurEffect extends MipmapEffect {
  SmartBlurEffect(EffectsContext context) {
    super(context);
  }

  protected SmartBlurEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int strength = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    int blurring = ((NumberParameter) parameterMap.get("maxBlur")).getValue().intValue();
    // detail is the inverse of hardness on a 0..100 scale, so hardness 30 gives detail 70.
    int detail = 100 - ((NumberParameter) parameterMap.get("hardness")).getValue().intValue();

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applySmartBlurOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()),
              blurring, detail, strength, token);
      getRsFactory().getRenderScript().finish();

    } else {
      EffectsWrapper.smartblur4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              blurring, detail, strength, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applySmartBlurOnAllocation(Allocation srcAllocation, Allocation dstAllocation,
                                         int blurring, int detail, int strength, CancellationToken token) {
    RSEffectFactory rs = getRsFactory();
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Strength 100 returns right after handing the source to dstAllocation.copy2DRangeFrom, and no blur or gray
    // conversion runs.
    if (strength == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }

    // The blur buffer takes its type from dstAllocation, so its shape and element match the
    // destination's.
    Allocation blurAllocation = rs.getAllocationOfType(dstAllocation); // to fill properly
    // 1 | blurring keeps the box size odd, so 10 becomes 11 and 0 becomes 1.
    rs.multiBoxConvolve(srcAllocation, blurAllocation, 1 | blurring, 2, token);

    Allocation bwAllocation = rs.getAllocationElementU8(width, height);
    rs.mScriptUtilsConvertToGrayforEach_root(srcAllocation, bwAllocation, token);

    rs.mScriptSmartblureinvoke_set_params_smartblur_foreach(srcAllocation, dstAllocation,
            detail, strength, blurAllocation, bwAllocation, token);

    blurAllocation.destroy();
    bwAllocation.destroy();
  }
}
