/*
 * Recolors an image with a pair of preset colors picked by index. It runs on RenderScript when
 * isRenderScriptEnabled accepts the image size, and otherwise calls native unitedcolors4buf on the
 * byte buffers. Both paths get the same mode, looked-up colors and fade. The cancellation token
 * reaches only the RenderScript path, while the native path gets a task ID from
 * taskIDProvider.start().
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Unites the color.
 */
class UnitedColors extends MipmapEffect {

    /**
     * Lookup tables indexed by the color1 and color2 parameter values. Each holds four packed RGB
     * ints, so only indices 0 to 3 are valid; any other index throws
     * ArrayIndexOutOfBoundsException when apply reads the table.
     */
    private static final int[] MODE_COLOR_1 = {0xfff700, 0xf3ff00, 0xbcff6f, 0xffa1db};
    private static final int[] MODE_COLOR_2 = {0xff0000, 0x0084ff, 0xad3232, 0x1b6826};

    UnitedColors(EffectsContext context) {
        super(context);
    }

    protected UnitedColors(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData inputImageData, ImageData outputImageData,
                         Map<String, Parameter<?>> params,
                         CancellationToken token,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // Get all params.
        int fade = ((NumberParameter) params.get("fade")).getValue().intValue();
        int color1 = ((NumberParameter) params.get("color1")).getValue().intValue();
        int color2 = ((NumberParameter) params.get("color2")).getValue().intValue();
        // Unlike the vignette and vintage effects, mode is passed as the raw enum index, with no
        // +1 offset.
        int mode = ((EnumParameter) params.get("mode")).getIndex();
        if (isRenderScriptEnabled(inputImageData.getWidth(), inputImageData.getHeight())) {
            applyUnitedColorsOnAllocation(inputImageData.getAllocation(getRenderScript()), outputImageData.getAllocation(getRenderScript()), mode, MODE_COLOR_1[color1], MODE_COLOR_2[color2], fade, token);
            // Only the RenderScript branch makes this trailing finish() call; the native branch has
            // none.
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.unitedcolors4buf(inputImageData.getByteBuffer(), outputImageData.getByteBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), mode, MODE_COLOR_1[color1], MODE_COLOR_2[color2], fade, true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    public void applyUnitedColorsOnAllocation(final Allocation inputAllocation, final Allocation outputAllocation, final int mode, final int color1, final int color2, final int fade, CancellationToken token) {
        final int width = inputAllocation.getType().getX();
        final int height = inputAllocation.getType().getY();

        // A fade of exactly 100 skips the script and calls copy2DRangeFrom on the output with the size and the
        // input instead. Every other fade value goes to the united-colors script.
        if (fade == 100) {
            outputAllocation.copy2DRangeFrom(0, 0, width, height, inputAllocation, 0, 0);
        } else {
            getRsFactory().mScriptUnitedcolorsinvoke_set_params_unitedcolors_foreach(inputAllocation, outputAllocation, mode, color1, color2, fade, token);
        }
    }
}
