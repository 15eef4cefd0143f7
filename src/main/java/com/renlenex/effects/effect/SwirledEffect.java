/*
 * Twists the image around a center point by sending x, y, radius and a rotation angle to the
 * native swirled4buf routine. No RenderScript path exists, and hasRenderScript reports false to
 * match.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class SwirledEffect extends MipmapEffect {
  SwirledEffect(EffectsContext context) {
    super(context);
  }

  protected SwirledEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int x_center = ((NumberParameter) parameterMap.get("x")).getValue().intValue();
    int y_center = ((NumberParameter) parameterMap.get("y")).getValue().intValue();
    int radius = ((NumberParameter) parameterMap.get("radius")).getValue().intValue();
    // Rotation in degrees is truncated to an int before conversion to radians. For example, 90
    // gives 90/180*π ≈ 1.5708, and 45.7 is treated as 45.
    float angle = (float) (((NumberParameter) parameterMap.get("rotation")).getValue().intValue() / 180f * Math.PI);

    // The cancellation token is not passed on. The native call receives only the task id from
    // taskIDProvider.start().
    EffectsWrapper.swirled4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
            srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
            x_center, y_center, radius, angle, true, taskIDProvider.start());
  }

  @Override
  public boolean hasRenderScript() {
    return false;
  }
}
