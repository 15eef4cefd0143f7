/*
 * Runs a parameterless native effect from the source buffer into the destination buffer, passing
 * the image width and height twice. There is no RenderScript branch, and apply passes on neither
 * the parameter map nor the cancellation token nor the task ID provider.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class Bathroom1Effect extends MipmapEffect {
    Bathroom1Effect(EffectsContext context) {
        super(context);
    }

    protected Bathroom1Effect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        EffectsWrapper.bathroom14buf(
                sourceImage.getByteBuffer(),
                destinationImage.getByteBuffer(),
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                sourceImage.getWidth(),
                sourceImage.getHeight());
    }

    /**
     * Returns false to match apply, which only calls native code.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
