/*
 * Runs the native oil4buf routine on the image buffers, the only path since hasRenderScript is
 * false.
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

class OilEffect extends MipmapEffect {

    OilEffect(EffectsContext context) {
        super(context);
    }

    protected OilEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider nativeTaskProvider) {

        // fade and scale are read as integers by key; a missing key ends in a NullPointerException
        // at getValue.
        final int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        final int scale = ((NumberParameter) params.get("scale")).getValue().intValue();

        // fade precedes scale in this call, and the source width and height fill both dimension
        // pairs before the trailing flag and the value from nativeTaskProvider.start().
        EffectsWrapper.oil4buf(source.getByteBuffer(),
                dest.getByteBuffer(),
                source.getWidth(),
                source.getHeight(),
                source.getWidth(),
                source.getHeight(),
                fade,
                scale,
                true,
                nativeTaskProvider.start());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
