/*
 * Passes four groups of settings to the native popartunitedcolors4buf in a single call. Each group
 * pairs a technique index from an enum parameter with one color from MODE_COLOR_1 and one from
 * MODE_COLOR_2. The fade parameter goes along as alpha. There is no RenderScript path, and unlike
 * the sibling effects this call takes no task ID.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

/**
 * Pop Art United Colors effect.
 * <p/>
 * It applies Popart United effect with 4 different techniques.
 * Each technique adjusts the colors using predefined correction values.
 */
class PopartUnitedColorsEffect extends MipmapEffect {

    /**
     * Predefined color values, that are used in effect's implementation.
     */
    private final static int[] MODE_COLOR_1 = new int[] {0xFFF700, 0xF3FF00, 0xBCFF6F, 0xFFA1DB};
    /**
     * Second palette; the colorN2 parameters index it, just as the colorN1 parameters index
     * MODE_COLOR_1.
     */
    private final static int[] MODE_COLOR_2 = new int[] {0xFF0000, 0x0084FF, 0xAD3232, 0x1B6826};

    PopartUnitedColorsEffect(EffectsContext context) {
        super(context);
    }

    protected PopartUnitedColorsEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int alpha = ((NumberParameter) state.get("fade")).getValue().intValue();
        // Color parameters are used as array indexes, so each must lie in 0..3; any other value
        // makes apply throw ArrayIndexOutOfBoundsException.
        int color11 = ((NumberParameter) state.get("color11")).getValue().intValue();
        int color12 = ((NumberParameter) state.get("color12")).getValue().intValue();
        // getIndex gives the position of the chosen option, which is passed as the technique
        // number for the first group.
        int type1 = ((EnumParameter) state.get("mode1")).getIndex();

        int color21 = ((NumberParameter) state.get("color21")).getValue().intValue();
        int color22 = ((NumberParameter) state.get("color22")).getValue().intValue();
        int type2 = ((EnumParameter) state.get("mode2")).getIndex();

        int color31 = ((NumberParameter) state.get("color31")).getValue().intValue();
        int color32 = ((NumberParameter) state.get("color32")).getValue().intValue();
        int type3 = ((EnumParameter) state.get("mode3")).getIndex();

        int color41 = ((NumberParameter) state.get("color41")).getValue().intValue();
        int color42 = ((NumberParameter) state.get("color42")).getValue().intValue();
        int type4 = ((EnumParameter) state.get("mode4")).getIndex();

        EffectsWrapper.popartunitedcolors4buf(src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(),
                type1, MODE_COLOR_1[color11], MODE_COLOR_2[color12],
                type2, MODE_COLOR_1[color21], MODE_COLOR_2[color22],
                type3, MODE_COLOR_1[color31], MODE_COLOR_2[color32],
                type4, MODE_COLOR_1[color41], MODE_COLOR_2[color42], alpha);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    protected int getFadeValue() {
        return 0;
    }
}
