/*
 * Applies a sunless-tan color effect chosen by mode and scaled by fade. It uses either one
 * RenderScript kernel or the native sunlesstan4buf routine, depending on isRenderScriptEnabled for
 * the source size. Both paths receive the same mode and fade values.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class SunlesstanEffect extends MipmapEffect {

  SunlesstanEffect(EffectsContext context) {
    super(context);
  }

  protected SunlesstanEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    // The enum index is shifted by one so both paths see modes starting at 1: index 0 becomes mode
    // 1.
    int mode = ((EnumParameter) parameterMap.get("mode")).getIndex() + 1;

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applySunlessTanOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()), mode, fade, token);
      // Runs only after the RenderScript path has finished, never after the native call.
      getRenderScript().finish();
    } else {
      EffectsWrapper.sunlesstan4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(),
              srcImage.getWidth(), srcImage.getHeight(), mode, fade, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applySunlessTanOnAllocation(Allocation srcAllocation, Allocation dstAllocation, int mode, int fade, CancellationToken token) {
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Fade 100 stops before the kernel runs and hands the source to dstAllocation.copy2DRangeFrom instead.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }

    getRsFactory().mScriptSunlesstaninvoke_set_params_sunlesstan_foreach(srcAllocation, dstAllocation, mode, fade, token);
  }
}
