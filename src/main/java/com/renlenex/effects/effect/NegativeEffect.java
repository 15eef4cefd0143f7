/*
 * Applies the native negative filter to a copy of the image and then forces full alpha, with no
 * RenderScript path.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class NegativeEffect extends MipmapEffect {

    NegativeEffect(EffectsContext context) {
        super(context);
    }

    protected NegativeEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params,
                         CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskProvider) {
        // dest first gets a copy of source, because both native calls work in place on dest's
        // buffer.
        source.copyTo(dest);
        EffectsWrapper.negativeFilter(dest.getByteBuffer(),
                source.getWidth(),
                source.getHeight());
        // Rewinding to position 0 makes the alpha pass start at the first pixel; it then sets
        // alpha to 255 across width times height pixels.
        dest.getByteBuffer().position(0);
        EffectsWrapper.changeAlpha(dest.getByteBuffer(),
                source.getWidth() * source.getHeight(),
                255);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
