/*
 * Whitens teeth through a single native call that takes the source and destination buffers, the
 * image size and fade. hasRenderScript reports false, and no RenderScript path exists.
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

class TeethWhitenEffect extends MipmapEffect {
  TeethWhitenEffect(EffectsContext context) {
    super(context);
  }

  protected TeethWhitenEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap,
                       CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    // fade is the only parameter read, so the map must hold it as a NumberParameter. The
    // cancellation token is not used.
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    EffectsWrapper.teethwhiten(srcImage.getByteBuffer(), dstImage.getByteBuffer(), srcImage.getWidth(), srcImage.getHeight(), fade, true, taskIDProvider.start());
  }

  @Override
  public boolean hasRenderScript() {
    return false;
  }
}
