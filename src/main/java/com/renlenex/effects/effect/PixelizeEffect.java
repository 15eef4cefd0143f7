/*
 * Pixelates the image into square blocks through the native pixelize4buf; there is no RenderScript
 * path.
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

class PixelizeEffect extends MipmapEffect {

    private static final int MAX_PIXELIZE = 20;
    private static final int MAX_PERCENT_SIZE = 5;

    PixelizeEffect(EffectsContext context) {
        super(context);
    }

    protected PixelizeEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int width = src.getWidth();
        int height = src.getHeight();

        // Amount scales from 0..MAX_PIXELIZE to 0..MAX_PERCENT_SIZE percent of the longer side:
        // amount 10 on a 1000x800 image gives 10/20 * 50 = 25.
        int amount = (int) ((((NumberParameter) state.get("amount")).getValue().intValue()) / (float) MAX_PIXELIZE * 100f / 100f * (Math.max(width, height) * (float) MAX_PERCENT_SIZE / 100f));

        if (amount == 0) amount = 1;
        // Block size is twice the amount with a floor of 4, so 25 gives 50. An amount of 0 is
        // first raised to 1 and ends at 4.
        int pixelSize = Math.max(2 * amount, 4);
        EffectsWrapper.pixelize4buf(src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), pixelSize, true, taskIDProvider.start());
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
