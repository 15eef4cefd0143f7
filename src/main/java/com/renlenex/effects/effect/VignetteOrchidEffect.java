/*
 * Builds an orchid-toned look from a fixed four-stage RenderScript chain, or calls native
 * vignetteorchid4buf when isRenderScriptEnabled rejects the image size. Fade is the only user
 * parameter. All other tuning is hard-coded as literal arguments in the chain.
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

/**
 * Applies an orchid-toned vignetting effect.
 */
class VignetteOrchidEffect extends MipmapEffect {

    VignetteOrchidEffect(EffectsContext context) {
        super(context);
    }

    protected VignetteOrchidEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData, ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();

        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyVignetteOrchidOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.vignetteorchid4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    public void applyVignetteOrchidOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token) {
        final RSEffectFactory rs = getRsFactory();
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // Fade 100 skips all four stages and calls copy2DRangeFrom on the output with the input.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            // Stage one runs the photo-filter script with nine fixed coefficients, reading input
            // and writing output. Every later stage reads and rewrites output, so this write must
            // come first.
            rs.mScriptUtilsPSTPhotoFilterinvoke_set_params_utils_pst_photo_filter_foreach(inputAllocation, outputAllocation, 0.77792674f, 0.28278098f, 0.23230086f, 0.08397989f, 0.8544427f, -0.027820384f, 0.16116436f, 0.00851816f, 0.5157562f, token);
            rs.mScriptVignetteOrchid_1forEach_root(outputAllocation, token);
            // Unsharp mask with arguments 3 and 0.25, reading and writing the same output
            // allocation.
            rs.unsharpMask(outputAllocation, outputAllocation, 3, 0.25f, token);
            // The last stage is the only one after the first that receives the original input,
            // together with fade. Moving it earlier would let the in-place stages that follow
            // rewrite its result.
            rs.mScriptVignetteOrchid_2invoke_set_params_vignette_orchid_2_foreach(inputAllocation, outputAllocation, fade, token);
        }
    }
}
