/*
 * Softens the image by mixing the source with a box-blurred copy of itself, with the blur size
 * scaled to the image width. apply reads blur and fade and dispatches to the RenderScript path or
 * the native soften4buf routine. The RenderScript path builds a temporary blurred allocation and
 * passes it with the source to the soften script, which writes the destination. The temporary
 * allocation is then destroyed.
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

class SoftenEffect extends MipmapEffect {
  SoftenEffect(EffectsContext context) {
    super(context);
  }

  protected SoftenEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int blur = ((NumberParameter) parameterMap.get("blur")).getValue().intValue();
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applySoftenOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()),
              blur, fade, token);
      getRsFactory().getRenderScript().finish();
    } else {
      EffectsWrapper.soften4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              blur, fade, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applySoftenOnAllocation(Allocation srcAllocation, Allocation dstAllocation, int blur, int fade, CancellationToken token) {
    RSEffectFactory rs = getRsFactory();
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Fade 100 returns after handing the source to dstAllocation.copy2DRangeFrom, so no blur is computed.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }

    // The kernel grows with both width and blur, and OR 1 keeps it odd. For example, width 2000
    // and blur 50 give 2000*50*16/10000 = 160, so the kernel is 161. On narrow images or with a
    // small blur the product falls to 0 and the kernel is 1.
    final int kernelSize = 1 | (width * blur * 16 / (100 * 100));

    // Typed after dstAllocation so the blurred copy matches the destination's shape and element.
    Allocation blurAllocation = rs.getAllocationOfType(dstAllocation); // to fill properly
    rs.multiBoxConvolve(srcAllocation, blurAllocation, kernelSize, 2, token);

    rs.mScriptSofteninvoke_set_params_soften_foreach(srcAllocation, dstAllocation, fade, blurAllocation, token);
    blurAllocation.destroy();
  }
}
