/*
 * Applies the ivory vintage look, controlled only by fade. It uses the vintage-ivory RenderScript
 * script when isRenderScriptEnabled allows the image size, and native vintageivory4buf otherwise.
 * The RenderScript path gets the cancellation token, while the native path gets a task ID from
 * taskIDProvider.start() instead.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Applies a vintage ivory effect.
 */
class VintageIvoryEffect extends MipmapEffect {

    VintageIvoryEffect(EffectsContext context) {
        super(context);
    }

    protected VintageIvoryEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData,
                         ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();

        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyVintageIvoryOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            // The width and height pair is passed twice, followed by true as a flag, matching the
            // native calls of the sibling effects.
            EffectsWrapper.vintageivory4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    /**
     * The width and height locals are used only by the fade-100 branch. The script call itself
     * takes just the two allocations, fade and the token.
     */
    public void applyVintageIvoryOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token) {
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            getRsFactory().mScriptVintageIvoryinvoke_set_params_vintage_ivory_foreach(inputAllocation, outputAllocation, fade, token);
        }
    }
}
