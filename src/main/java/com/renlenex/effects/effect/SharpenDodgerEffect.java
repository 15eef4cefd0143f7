/*
 * Applies a fade-controlled sharpen-dodger filter on RenderScript allocations or on native byte
 * buffers, chosen by the base class according to image size. apply reads the integer "fade"
 * parameter; the RenderScript path runs applySharpenDodgerOnAllocation and waits for the context
 * to finish, while the other path calls sharpendodger4buf with the task id from taskIDProvider.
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

import java.nio.ByteBuffer;
import java.util.Map;

class SharpenDodgerEffect extends MipmapEffect {
    SharpenDodgerEffect(EffectsContext context) {
        super(context);
    }

    protected SharpenDodgerEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters, CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        final int fade = ((NumberParameter) parameters.get("fade")).getValue().intValue();

        boolean isRSPass = isRenderScriptEnabled(src.getWidth(), src.getHeight());
        if (isRSPass) {
            Allocation allocation_in = src.getAllocation(getRenderScript());
            Allocation allocation_out = dst.getAllocation(getRenderScript());
            applySharpenDodgerOnAllocation(allocation_in, allocation_out, fade, ct);
            // Finishes through the factory's RenderScript context so that dst is complete when
            // apply returns.
            getRsFactory().getRenderScript().finish();
        } else  {
            ByteBuffer src_bytebuffer = src.getByteBuffer();
            ByteBuffer dst_bytebuffer = dst.getByteBuffer();
            // The source width and height are given both as the image size and as the processed
            // size; dst is assumed to have the same dimensions.
            EffectsWrapper.sharpendodger4buf(src_bytebuffer, dst_bytebuffer,
                    src.getWidth(), src.getHeight(),
                    src.getWidth(), src.getHeight(),
                    fade, true, taskIDProvider.start());
        }
    }

    public void applySharpenDodgerOnAllocation(Allocation allocationIn, Allocation allocationOut, int fade,
                                               CancellationToken ct) {
        // The dimensions are read from the input allocation and used both for the copy size and as
        // arguments to the script.
        final int width = allocationIn.getType().getX();
        final int height = allocationIn.getType().getY();
        // A fade of 100 returns the input unchanged: the whole width×height range is copied and
        // the script is skipped.
        if (fade == 100) {
            allocationOut.copy2DRangeFrom(0, 0, width, height, allocationIn, 0, 0);
        } else {
            getRsFactory()
                    .mScriptSharpenDodgerinvoke_set_params_sharpen_dodger_foreach(allocationIn,
                            allocationOut,
                            fade, width, height, ct);
        }
    }
}
