/*
 * Mirrors the image as one `MipmapEffect` subclass. It reads the offset, mode and flip-mode
 * parameters and passes them, with the full image as both size and region, to the native
 * `mirrors4buf` routine on the byte buffers.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class MirrorEffect extends MipmapEffect {

    MirrorEffect(EffectsContext context) {
        super(context);
    }

    protected MirrorEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData destination, Map<String, Parameter<?>> effectParams,
                         CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIdProvider) {
        int offset = ((NumberParameter) effectParams.get("offset")).getValue().intValue();
        int mode = ((EnumParameter) effectParams.get("mode")).getIndex();
        int flipMode = ((EnumParameter) effectParams.get("flipMode")).getIndex();
        // The argument order differs from the read order: flip mode is passed before mode, and
        // offset is passed last.
        EffectsWrapper.mirrors4buf(source.getByteBuffer(), destination.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), flipMode, mode, offset);
    }

    @Override
    public boolean hasRenderScript() {
        // There is no RenderScript kernel, so only the native buffer path is ever used.
        return false;
    }
}
