/*
 * Turns the image into flat polygons through the native polygonize4buf, with density and fade as
 * the only inputs.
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

class PolygonizeEffect extends MipmapEffect {

    PolygonizeEffect(EffectsContext context) {
        super(context);
    }

    protected PolygonizeEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) state.get("fade")).getValue().intValue();
        // intValue drops any fraction before density is scaled to 0..1.
        float density = ((NumberParameter) state.get("density")).getValue().intValue() / 100f;

        // The larger of a steep curve and a flat curve, times 30, sets the size. Density 50 gives
        // max(0.031, 0.129) * 30 ≈ 3.9, density 0 gives 0, and density 100 gives 30.
        float level1Size = (float) Math.pow(density, 5);
        float level2Size = (float) (1 - Math.pow(1 - density, 0.2f));
        float size = Math.max(level1Size, level2Size) * 30;


        EffectsWrapper.polygonize4buf(
                src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(),
                size, fade, true, taskIDProvider.start());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
