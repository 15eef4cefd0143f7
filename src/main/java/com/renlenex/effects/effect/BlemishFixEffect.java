/*
 * Removes blemishes at a list of points by copying the source into the destination and then
 * running one native pass in place on the destination. Each point has an x, y, radius and amount
 * held in four parallel array parameters, which apply converts from percentages to pixels. There
 * is no RenderScript path.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.ArrayParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class BlemishFixEffect extends MipmapEffect {
    BlemishFixEffect(EffectsContext context) {
        super(context);
    }

    protected BlemishFixEffect(Parcel in) {
        super(in);
    }


    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameterValues.get("fade")).getValue().intValue();
        ArrayParameter arrParamX = (ArrayParameter) parameterValues.get("x");
        ArrayParameter arrParamY = (ArrayParameter) parameterValues.get("y");
        ArrayParameter rArr = (ArrayParameter) parameterValues.get("radius");
        ArrayParameter strArr = (ArrayParameter) parameterValues.get("amount");
        // The count comes from the x array, so the y, radius and amount arrays need at least as
        // many entries. An empty x array gives a count of 0, and the native call then receives
        // empty arrays.
        int blemishCount = arrParamX.size();
        int[] blemishX = new int[blemishCount];
        int[] blemishY = new int[blemishCount];
        int[] blemishRadius = new int[blemishCount];
        int[] blemishAmount = new int[blemishCount];

        // The copy must come first because the native call reads and writes only the destination
        // buffer.
        sourceImage.copyTo(destinationImage);

        for (int i = 0; i < arrParamX.size(); i++) {
            // Coordinates are percentages of the image size, so x 25 on a 2000-pixel width gives
            // 500.
            blemishX[i] = (int) (((Number) arrParamX.get(i)).floatValue() * destinationImage.getWidth() / 100f);
            blemishY[i] = (int) (((Number) arrParamY.get(i)).floatValue() * destinationImage.getHeight() / 100f);
            // The radius is a percentage of the image diagonal: on a 3000x4000 image the diagonal
            // is 5000, so radius 2 gives 100 pixels.
            blemishRadius[i] = (int) (Math.hypot(destinationImage.getWidth(), destinationImage.getHeight()) * ((Number) rArr.get(i)).floatValue() / 100.0);
            // The amount is passed as its integer value, with no scaling.
            blemishAmount[i] = ((Number) strArr.get(i)).intValue();
        }

        EffectsWrapper.blemishfix4buf(
                destinationImage.getByteBuffer(),
                destinationImage.getByteBuffer(),
                destinationImage.getWidth(),
                destinationImage.getHeight(),
                destinationImage.getWidth(),
                destinationImage.getHeight(),
                blemishX,
                blemishY,
                blemishRadius,
                blemishAmount,
                blemishCount,
                fade,
                true,
                taskIDProvider.start());

    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
