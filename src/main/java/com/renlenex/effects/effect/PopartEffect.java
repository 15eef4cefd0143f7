/*
 * Applies a four-hue pop-art treatment through native code, choosing between two native variants
 * by the effect's name. Both variants read the four hue parameters and saturation; only the second
 * also reads a position value.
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

class PopartEffect extends MipmapEffect {

    private static float DELTA = 0.005f;

    PopartEffect(EffectsContext context) {
        super(context);
    }

    protected PopartEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int hue1 = ((NumberParameter) state.get("hue1")).getValue().intValue();
        int hue2 = ((NumberParameter) state.get("hue2")).getValue().intValue();
        int hue3 = ((NumberParameter) state.get("hue3")).getValue().intValue();
        int hue4 = ((NumberParameter) state.get("hue4")).getValue().intValue();
        int saturation = ((NumberParameter) state.get("saturation")).getValue().intValue();

        // Only the effect named exactly "Popart1" takes this path; any other name uses
        // popart24buf.
        if("Popart1".equals(getName())) {
            // Saturation is shifted down by 50 on this path only, so a value of 50 reaches the
            // native code as 0.
            saturation = saturation-50;
            EffectsWrapper.popart4buf(
                    src.getByteBuffer(), dst.getByteBuffer(),
                    src.getWidth(), src.getHeight(),
                    src.getWidth(), src.getHeight(),
                    hue1, hue2, hue3, hue4, saturation, true, taskIDProvider.start());
        } else {
            float angle = ((NumberParameter) state.get("position")).getValue().floatValue();
            // The position is passed through the inherited valueInNewRange with the bounds shown
            // before it reaches popart24buf as the angle argument.
            angle = valueInNewRange(angle, 0f, 100f, 0f, 0f, 75f, 0f);
            // Unlike the first variant, this call passes the destination's width and height as the
            // second pair of dimensions.
            EffectsWrapper.popart24buf(
                    src.getByteBuffer(), dst.getByteBuffer(),
                    src.getWidth(), src.getHeight(),
                    dst.getWidth(), dst.getHeight(),
                    hue1, hue2, hue3, hue4, saturation, angle, true, taskIDProvider.start());
        }

    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    private float radiansToDegrees(float angle) {
        return (float) (180f * angle / Math.PI);
    }
}
