/*
 * Passes a centre point and radius straight from the parameter map to one native call that writes
 * the destination buffer from the source buffer. There is no RenderScript path.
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

class CaricatureEffect extends MipmapEffect {
    CaricatureEffect(EffectsContext context) {
        super(context);
    }

    protected CaricatureEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // x, y and radius reach the native code as read, with no conversion to pixels here.
        int x = ((NumberParameter) parameterValues.get("x")).getValue().intValue();
        int y = ((NumberParameter) parameterValues.get("y")).getValue().intValue();
        int radius = ((NumberParameter) parameterValues.get("radius")).getValue().intValue();

        // Width and height are each passed twice, and a fresh taskIDProvider.start() result goes
        // with the call.
        EffectsWrapper.caricature4buf(
                sourceImage.getByteBuffer(),
                destinationImage.getByteBuffer(),
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                x,
                y,
                radius,
                true,
                taskIDProvider.start());
    }


    /**
     * Returns false because apply only calls the native code.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
