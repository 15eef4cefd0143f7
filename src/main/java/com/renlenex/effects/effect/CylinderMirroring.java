/*
 * Runs the native cylinder mirror routine over the source and result byte buffers; it reads no
 * parameters and has no RenderScript path.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class CylinderMirroring extends MipmapEffect {

    CylinderMirroring(EffectsContext context) {
        super(context);
    }

    protected CylinderMirroring(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        // The parameter map, cancellation token and task id provider are all ignored, and the
        // source size fills both dimension pairs of the call.
        EffectsWrapper.cylindermirror4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
