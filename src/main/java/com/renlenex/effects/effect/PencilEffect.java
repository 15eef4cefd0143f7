/*
 * Produces a pencil-sketch image from the source. apply turns the length, amount and details
 * parameters from percent into fractions, so 50 becomes 0.5, and chooses between the RenderScript
 * pipeline in applyPencilOnAllocation and the native pencil4buf call. The pipeline converts the
 * image to gray and derives two float fields with a script, then tent-blurs them. The native
 * drawOrientations4array draws strokes from those fields into a byte buffer, a second script
 * writes the strokes into dst, and a constant alpha blend applies the fade.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;

import bolts.CancellationToken;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.RSEffectFactory;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class PencilEffect extends MipmapEffect {

    PencilEffect(EffectsContext context) {
        super(context);
    }

    protected PencilEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> state, CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) state.get("fade")).getValue().intValue();
        float realLength = ((NumberParameter) state.get("length")).getValue().floatValue() / 100f;
        float realAmount = ((NumberParameter) state.get("amount")).getValue().floatValue() / 100f;
        float realDetails = ((NumberParameter) state.get("details")).getValue().floatValue() / 100f;

        if (isRenderScriptEnabled(src.getWidth(), src.getHeight())) {
            applyPencilOnAllocation(
                    src.getAllocation(getRenderScript()),
                    dst.getAllocation(getRenderScript()),
                    realAmount, realLength, realDetails,
                    fade,
                    cancellationToken);
            // Waits for queued RenderScript work, so dst is complete when apply returns.
            getRsFactory().getRenderScript().finish();
        } else {
            EffectsWrapper.pencil4buf(
                    src.getByteBuffer(), dst.getByteBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(),
                    realAmount, realLength, realDetails, fade,
                    true, taskIDProvider.start());
        }
    }

    public void applyPencilOnAllocation(Allocation src, Allocation dst, double amount, double length, double details, int fade, CancellationToken cancellationToken) {
        RSEffectFactory factory = getRsFactory();
        int w = src.getType().getX(), h = src.getType().getY();

        // Fade 100 shows only the source, so the whole stroke pipeline is skipped.
        if (fade == 100) {
            dst.copy2DRangeFrom(0, 0, w, h, src, 0, 0);
        } else {
            /* Convert to gray 8 bit Image */
            Allocation gray8 = factory.getAllocationElementU8(w, h);
            factory.mScriptUtilsConvertToGrayforEach_root(src, gray8, cancellationToken);

            Allocation xImg = factory.getAllocationElementF32(w, h);
            Allocation yImg = factory.getAllocationElementF32(w, h);
            // The first pencil script reads the gray image and fills the two float allocations,
            // which the following steps treat as a pair.
            factory.mScriptPencil_1invoke_set_params_pencil_1_foreach(gray8, xImg, yImg, cancellationToken);

            // Scratch allocation shared by all four tent-convolution passes and destroyed right
            // after them.
            Allocation tmp = factory.getAllocationElementF32(w, h);

            /* Pre blur */
            factory.mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(xImg, tmp, cancellationToken);
            factory.mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(xImg, tmp, 7, cancellationToken);
            factory.mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(yImg, tmp, cancellationToken);
            factory.mScriptUtilsTentConvolveGrayFloatinvoke_set_params_utils_tent_convolve_gray_float_foreach(yImg, tmp, 7, cancellationToken);
            tmp.destroy();

            // The float fields are copied into Java arrays because drawOrientations4array takes
            // arrays; each array holds w*h floats on the heap.
            float[] x2 = new float[w * h];
            xImg.copyTo(x2);
            xImg.destroy();

            float[] y2 = new float[w * h];
            yImg.copyTo(y2);
            yImg.destroy();

            byte[] out = new byte[w * h];

            EffectsWrapper.drawOrientations4array(out, x2, y2, w, h, (float) amount, (float) length, (float) details);

            // copyFromUnchecked does no type checking, so the element type is checked here by
            // hand. gray8 is reused to carry the stroke bytes into the second script.
            if (gray8.getType().getElement().getDataType() == Element.DataType.SIGNED_8 || gray8.getType().getElement().getDataType() == Element.DataType.UNSIGNED_8) {
                gray8.copyFromUnchecked(out);
                factory.mScriptPencil_2_forEach_root(dst, gray8, cancellationToken);
                gray8.destroy();
            } else {
                throw new RSIllegalArgumentException("8 bit integer source does not match allocation type " + gray8.getType().getElement().getDataType());
            }

            if (fade != 0) {
                // The blend weight falls linearly with fade: fade 25 gives 75 * 255 / 100 = 191 in
                // integer math, and fade 0 skips the blend.
                factory.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(src, dst, (100 - fade) * 255 / 100, cancellationToken);
            }
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
