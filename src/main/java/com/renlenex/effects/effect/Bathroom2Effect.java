/*
 * Reads integer x, y and radius values from the parameter map and hands them, unconverted, to one
 * native call that writes the destination buffer from the source buffer. The image width and
 * height are each passed twice, and there is no RenderScript branch.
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

class Bathroom2Effect extends MipmapEffect {
    Bathroom2Effect(EffectsContext context) {
        super(context);
    }

    protected Bathroom2Effect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData sourceImage, ImageData destinationImage, Map<String, Parameter<?>> parameterValues, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // x, y and radius are passed exactly as read, with no scaling to the image size, so their
        // units are whatever the native code expects.
        int x = ((NumberParameter) parameterValues.get("x")).getValue().intValue();
        int y = ((NumberParameter) parameterValues.get("y")).getValue().intValue();
        int radius = ((NumberParameter) parameterValues.get("radius")).getValue().intValue();

        EffectsWrapper.bathroom24buf(
                sourceImage.getByteBuffer(),
                destinationImage.getByteBuffer(),
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                x,
                y,
                radius);

    }


    /**
     * Returns false because apply has only the native call.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }
}
