/*
 * Produces the dusk effect from a vignette strength and a fade. The RenderScript path in
 * applyDuskOnAllocation runs three kernels in order. First a circular gradient goes from in into
 * out, then a fixed color matrix runs over out, then the dusk kernel gets both in and out along
 * with the fade. Otherwise a native routine does the work on byte buffers.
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

class DuskEffect extends MipmapEffect {

    DuskEffect(EffectsContext context) {
        super(context);
    }

    protected DuskEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        int paramFade = ((NumberParameter) params.get("fade")).getValue().intValue();
        // Vignette is divided by 100, so a setting of 40 reaches either path as 0.4f.
        float paramVignette = ((NumberParameter) params.get("vignette")).getValue().floatValue() / 100.0f;

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyDuskOnAllocation(source.getAllocation(getRenderScript()), result.getAllocation(getRenderScript()), paramVignette, paramFade, token);
            getRsFactory().getRenderScript().finish();
        } else {
            // The native routine takes fade before vignette, the opposite of the RenderScript
            // helper's order.
            EffectsWrapper.dusk4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), paramFade, paramVignette, true, idProvider.start());
        }
    }

    private void applyDuskOnAllocation(Allocation in, Allocation out, float paramVignette, int paramFade, CancellationToken token) {
        final RSEffectFactory rsEffectFactory = getRsFactory();
        final int width = in.getType().getX();
        final int height = in.getType().getY();

        // Only a fade of exactly 100 skips all three kernels.
        if (paramFade == 100) {
            out.copy2DRangeFrom(0, 0, width, height, in, 0, 0);
        } else {
            // Each later pass is handed out after the earlier ones have run on it, so the three
            // calls must stay in this order.
            rsEffectFactory.mScriptUtilsDrawCircularGradientinvoke_set_params_utils_draw_circular_gradient_foreach(in, out, paramVignette, width, height, -110, token);
            rsEffectFactory.mScriptUtilsApplyColorMatrixinvoke_set_params_utils_apply_color_matrix_foreach(out, 193, 55, 7, 20, 193, 5, 23, 44, 193, token);
            rsEffectFactory.mScriptDuskinvoke_set_params_dusk_foreach(in, out, paramFade, token);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
