/*
 * Produces a warm amber grade through a fixed six-stage RenderScript chain, or through native
 * warmingamber4buf when isRenderScriptEnabled rejects the image size. Only fade is
 * user-controlled. The first stage writes output from input, and the next four rewrite output in
 * place. The last stage receives the original input again, along with fade.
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
 * Warms up the image through photo filter matrices, an unsharp mask and a final blend.
 */
class WarmingAmberEffect extends MipmapEffect {

    WarmingAmberEffect(EffectsContext context) {
        super(context);
    }

    protected WarmingAmberEffect(Parcel in) {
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
            applyWarmingAmberOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), fade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.warmingamber4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    public void applyWarmingAmberOnAllocation(Allocation inputAllocation, Allocation outputAllocation, int fade, CancellationToken token) {
        final RSEffectFactory rs = getRsFactory();
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // Fade 100 skips all six stages and calls copy2DRangeFrom on the output with the input.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            // First photo-filter pass, with nine fixed coefficients, from input to output. It must
            // run first because every later stage reads output.
            rs.mScriptUtilsPSTPhotoFilterinvoke_set_params_utils_pst_photo_filter_foreach(inputAllocation, outputAllocation, 0.6902736f, 0.31083983f, 0.18178019f, 0.12752865f, 0.81724995f, 0.0023838521f, 0.16134284f, 0.13271363f, 0.49147716f, token);
            rs.mScriptWarmingAmber_1forEach_root(outputAllocation, token);
            // Unsharp mask with arguments 3 and 0.25, in place on output, between the two
            // warming_amber forEach passes.
            rs.unsharpMask(outputAllocation, outputAllocation, 3, 0.25f, token);
            rs.mScriptWarmingAmber_2forEach_root(outputAllocation, token);
            // Second photo-filter pass with a different coefficient set. This time it reads and
            // writes output itself rather than the input.
            rs.mScriptUtilsPSTPhotoFilterinvoke_set_params_utils_pst_photo_filter_foreach(outputAllocation, outputAllocation, 0.89789546f, 0.05072874f, 0.1292816f, 0.04905615f, 0.9839892f, -0.03334523f, 0.015641356f, -0.05293298f, 0.8270896f, token);
            // The final stage is the only later one given inputAllocation. It must stay last, or
            // the in-place stages would rewrite its result.
            rs.mScriptWarmingAmber_3invoke_set_params_warming_amber_3_foreach(inputAllocation, outputAllocation, fade, token);
        }
    }
}
