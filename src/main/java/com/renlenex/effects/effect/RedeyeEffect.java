/*
 * Removes red eye at a list of points given as percentages of the image. apply copies the source
 * into dst once, then runs the native redeyeremoval4buf in place on dst for each point, so the
 * corrections build up.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.ArrayParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class RedeyeEffect extends MipmapEffect {

    RedeyeEffect(EffectsContext context) {
        super(context);
    }

    protected RedeyeEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        ArrayParameter x = (ArrayParameter) state.get("x");
        ArrayParameter y = (ArrayParameter) state.get("y");
        ArrayParameter rad = (ArrayParameter) state.get("radius");
        src.copyTo(dst);
        // The size of x sets the count, so y and radius need at least as many entries. The loop
        // also stops early once the native task reports an interruption.
        for (int i = 0; i < x.size() && !EffectsWrapper.isInterrupted(taskIDProvider.start()); i++) {
            float currentX = ((Number) x.get(i)).floatValue();
            float currentY = ((Number) y.get(i)).floatValue();
            float currentRad = ((Number) rad.get(i)).floatValue();

            // Example: 25 percent of an 800 pixel width gives 200. The radius is a percentage of
            // the diagonal, so on an 800x600 image (diagonal 1000) a radius of 5 gives 50 pixels.
            currentX = currentX * src.getWidth() / 100;
            currentY = currentY * src.getHeight() / 100;
            currentRad = currentRad * (float) Math.hypot(src.getWidth(), src.getHeight()) / 100f;

            EffectsWrapper.redeyeremoval4buf(dst.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), (int) currentX, (int) currentY, currentRad);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
