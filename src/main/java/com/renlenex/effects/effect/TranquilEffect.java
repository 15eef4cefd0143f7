/*
 * Adjusts brightness and contrast with a fade. It dispatches to one RenderScript kernel or to the
 * native tranquil4buf routine, based on isRenderScriptEnabled for the source size.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class TranquilEffect extends MipmapEffect {
  TranquilEffect(EffectsContext context) {
    super(context);
  }

  protected TranquilEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    int brightness = ((NumberParameter) parameterMap.get("brightness")).getValue().intValue();
    int contrast = ((NumberParameter) parameterMap.get("contrast")).getValue().intValue();

    // Both paths pass contrast before brightness, the reverse of the order they are read in above.
    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applyTranquilOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()), contrast, brightness, fade, token);
      getRsFactory().getRenderScript().finish();
    } else {
      EffectsWrapper.tranquil4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              contrast, brightness, fade, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applyTranquilOnAllocation(Allocation srcAllocation, Allocation dstAllocation, int contrast, int brightness, int fade, CancellationToken token) {
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Fade 100 returns after handing the source to dstAllocation.copy2DRangeFrom, and no kernel runs.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }
    // fade is passed straight to the kernel with the other values. Unlike SketcherEffect, no
    // separate alpha blend runs afterwards.
    getRsFactory().mScriptTranquilinvoke_set_params_tranquil_foreach(srcAllocation, dstAllocation, contrast, brightness, fade, token);
  }
}
