/*
 * Applies the Orton effect at a mipmap level chosen by `MipmapEffect`, using the parameters
 * "fade", "blur", "amount" and "upperIntensity". It uses RenderScript when enabled for the image
 * size, and a native byte-buffer routine otherwise.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class OrtonEffect extends MipmapEffect {

    OrtonEffect(EffectsContext context) {
        super(context);
    }

    protected OrtonEffect(Parcel in) {
        super(in);
    }



    @Override
    protected void apply(ImageData source, ImageData dest, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider id) {
            int fade = ((NumberParameter) params.get("fade")).getValue().intValue();

        int blur = ((NumberParameter) params.get("blur")).getValue().intValue();

        int amount = ((NumberParameter) params.get("amount")).getValue().intValue();

        int upperIntensity = ((NumberParameter) params.get("upperIntensity")).getValue().intValue();
        int blurMin = ((NumberParameter) params.get("blur")).getMinValue().intValue();

        // Inverts blur onto the range 45 down to 0. Example: with min 0, max 100 and blur 50, the
        // result is 45 - 2250/100 = 23, and blur 100 gives 0, which is raised to 1.
        blur = 45 - ((45 * blur) / (((NumberParameter) params.get("blur")).getMaxValue().intValue() - blurMin));

        if(blur <= 0)
            blur = 1;

        if(isRenderScriptEnabled(source.getWidth(), source.getHeight()) ){
            applyOrtonOnAllocation(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()),
                    blur, amount, upperIntensity , fade, token);

            // Waits for the queued RenderScript work to finish before `apply` returns.
            getRsFactory().getRenderScript().finish();

        }
        else{
            EffectsWrapper.orton4buf(source.getByteBuffer(), dest.getByteBuffer(),
                    source.getWidth(), source.getHeight(),
                    source.getWidth(), source.getHeight(),
                    blur, amount, upperIntensity, fade,
                    true, id.start());
        }

    }

    protected void applyOrtonOnAllocation(Allocation input, Allocation dest, int blur, int amount,
                                          int upperIntensity, int fade, CancellationToken token) {

        RSEffectFactory factory = getRsFactory();
        int  w = input.getType().getX();
        int h = input.getType().getY();

        // Fade 100 copies the input unchanged and skips both scripts.
        if(fade == 100) {
            dest.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
        } else {
            Allocation temp = factory.getAllocationOfType(dest);


            factory.mScriptOrton_1forEach_root(input, temp, token);
            // Box kernel size is the given percentage of the shorter side, forced odd by `|1`: 800
            // × 23 / 100 = 184 becomes 185.
            factory.multiBoxConvolve(temp, dest, ( Math.min(w, h)*blur / 100)|1 , 1, token);


            // Combines the original input with the blurred image now held in dest, passing `temp`
            // as well.
            factory.mScriptOrton_2invoke_set_params_orton_2_foreach(input, dest, amount, upperIntensity, fade, temp, token);
            // The temporary allocation is created for each call and destroyed here after the last
            // script that uses it.
            temp.destroy();
        }
    }


    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
