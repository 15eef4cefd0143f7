/*
 * Applies a shear distortion controlled by angle, size, a scale factor and a shape choice,
 * entirely through the native shear routine on byte buffers. hasRenderScript returns false, so
 * there is no RenderScript branch, and dst is filled directly from src.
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

import java.nio.ByteBuffer;
import java.util.Map;

class ShearEffect extends MipmapEffect {
    ShearEffect(EffectsContext context) {
        super(context);
    }

    protected ShearEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters, CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {

        // The parameter keys here are capitalized and must match the parameter names exactly; the
        // "ScaleFactor" value is passed to the native call as outliersCoef.
        float angle = ((NumberParameter) parameters.get("Angle")).getValue().floatValue();
        float size = ((NumberParameter) parameters.get("Size")).getValue().floatValue();
        float outliersCoef = ((NumberParameter) parameters.get("ScaleFactor")).getValue().floatValue();
        // The shape is passed as the enum index, not as its value.
        int shape = ((EnumParameter) parameters.get("Shape")).getIndex();

        ByteBuffer srcByteBuffer = src.getByteBuffer();
        ByteBuffer dstByteBuffer = dst.getByteBuffer();
        // Only the source dimensions are passed, so the native call writes dst at the same size as
        // src.
        EffectsWrapper.shear(srcByteBuffer, dstByteBuffer,
                src.getWidth(), src.getHeight(),
                angle, size, outliersCoef, shape, true, taskIDProvider.start());
    }
}
