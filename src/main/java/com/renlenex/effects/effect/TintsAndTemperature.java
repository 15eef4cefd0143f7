/*
 * Shifts tint and color temperature, with fade controlling strength, through either one
 * RenderScript kernel or the native tintandtemperature4buf routine. apply converts the percentage
 * parameters to fractions before dispatch, so both paths receive the same scaled values.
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

class TintsAndTemperature extends MipmapEffect {
  TintsAndTemperature(EffectsContext context) {
    super(context);
  }

  protected TintsAndTemperature(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    // Both are divided by 100 as floats, so fractions are kept rather than truncated: tint 50
    // gives 0.5 and temperature 25 gives 0.25.
    float tint = ((NumberParameter) parameterMap.get("tint")).getValue().floatValue() / 100;
    float temperature = ((NumberParameter) parameterMap.get("temperature")).getValue().floatValue() / 100;

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applyTintAndTemperatureOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()), tint, temperature, fade, token);
      getRsFactory().getRenderScript().finish();
    } else {
      EffectsWrapper.tintandtemperature4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              tint, temperature, fade, true, taskIDProvider.start());
    }
  }

  @Override
  public boolean hasRenderScript() {
    return true;
  }

  public void applyTintAndTemperatureOnAllocation(Allocation srcAllocation,
                                                  Allocation dstAllocation, float tint, float temperature, int fade, CancellationToken token) {
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Fade 100 returns after handing the source to dstAllocation.copy2DRangeFrom, so the kernel never sees that
    // value.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }
    getRsFactory().mScriptTintAndTemperatureinvoke_set_params_tint_and_temperature_foreach(srcAllocation,
            dstAllocation, tint, temperature, fade, token);
  }
}
