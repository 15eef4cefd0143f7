/*
 * Applies a lomo-style effect as one `MipmapEffect` subclass. It converts the effect parameters
 * into kernel arguments and runs either a RenderScript kernel or the native `lomo4buf` routine,
 * depending on the image size. The mipmap base class supplies the source and destination buffers
 * and handles fade and blending afterwards.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class LomoEffect extends MipmapEffect {

    /**
     * Lookup table indexed by the "mode" enum's position. The index is not range-checked, so the
     * enum must offer at most five choices.
     */
    private static final int[] LOMO_MODE_VALUES = new int[]{552, 255, 252, 11, 101};

    LomoEffect(EffectsContext context) {
        super(context);
    }

    protected LomoEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData destination, Map<String, Parameter<?>> effectParams,
                         CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIdProvider) {
        // The percentage sliders are divided by 100 to give fractions. Fade is passed through as a
        // raw integer percentage.
        int fadeVal = ((NumberParameter) effectParams.get("fade")).getValue().intValue();
        float contrast = ((NumberParameter) effectParams.get("contrast")).getValue()
                .floatValue() / 100.0f;
        float amount = ((NumberParameter) effectParams.get("amount")).getValue()
                .floatValue() / 100.0f;
        float vignette = ((NumberParameter) effectParams.get("vignette")).getValue()
                .floatValue() / 100.0f;
        int mode = ((EnumParameter) effectParams.get("mode")).getIndex();
        int modeVal = LOMO_MODE_VALUES[mode];
        // Inverts and rescales the vignette fraction. A slider of 100 gives 0.06, and 0 gives
        // 0.31. The clamp below only triggers for sliders under about -276.
        vignette = (1.0f - vignette) * 0.25f + 0.06f;
        if (vignette > 1.0) {
            vignette = 1.0f;
        }
        // The size-dependent check picks the RenderScript path. Otherwise the native routine runs
        // on the byte buffers, using the full image as both size and region.
        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyLomoOnAllocation(source.getAllocation(getRenderScript()),
                    destination.getAllocation(getRenderScript()), vignette, contrast, amount, modeVal,
                    fadeVal, token);
            // Blocks until the queued RenderScript work completes, so the destination allocation
            // holds the result when `apply` returns.
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.lomo4buf(source.getByteBuffer(), destination.getByteBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), vignette, contrast, amount, modeVal, fadeVal, true, taskIdProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    public void applyLomoOnAllocation(Allocation inImageAllocation, Allocation destImageAllocation,
                                      double vignette, double contrast, double mapping, int lomoMode,
                                      int fade, CancellationToken token) {
        RSEffectFactory rsFactory = getRsFactory();

        int cols = inImageAllocation.getType().getX();
        int rows = inImageAllocation.getType().getY();
        // At fade 100 the kernel is skipped, and the destination becomes a straight 2D copy of the
        // whole source allocation.
        if (fade == 100) {
            destImageAllocation.copy2DRangeFrom(0, 0, cols, rows, inImageAllocation, 0, 0);
        } else {
            rsFactory.mScriptLomoinvoke_set_params_lomo_foreach(inImageAllocation, destImageAllocation,
                    (float) vignette, (float) contrast, (float) mapping, lomoMode, fade, cols, rows, token);
        }
    }
}
