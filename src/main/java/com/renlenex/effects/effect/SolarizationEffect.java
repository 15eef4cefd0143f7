/*
 * Applies a solarization filter through native code only, since hasRenderScript reports false, and
 * then forces every destination pixel's alpha to 255.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class SolarizationEffect extends MipmapEffect {
  SolarizationEffect(EffectsContext context) {
    super(context);
  }

  protected SolarizationEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    EffectsWrapper.solarizationFilter(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
            srcImage.getWidth(), srcImage.getHeight());
    // The destination buffer is rewound to position 0 before changeAlpha. changeAlpha is given
    // width times height of the source as the pixel count, so it starts at the first pixel.
    dstImage.getByteBuffer().position(0);
    EffectsWrapper.changeAlpha(dstImage.getByteBuffer(), srcImage.getHeight() * srcImage.getWidth(), 255);
  }

  @Override
  public boolean hasRenderScript() {
    return false;
  }
}
