/*
 * Applies a sepia tone with a fade amount by passing the source and destination byte buffers
 * straight to the native sepia4buf routine. hasRenderScript returns false, so this effect has no
 * RenderScript path.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;

class SepiaEffect extends MipmapEffect {
    SepiaEffect(EffectsContext context) {
        super(context);
    }

    protected SepiaEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters, CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameters.get("fade")).getValue().intValue();
        ByteBuffer srcByteBuffer = src.getByteBuffer();
        ByteBuffer dstByteBuffer = dst.getByteBuffer();
        // Width and height are passed as both the image size and the processed size; unlike the
        // other native calls here, this one receives neither ct nor an id from taskIDProvider.
        EffectsWrapper.sepia4buf(srcByteBuffer, dstByteBuffer, src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), fade);
    }
}
