/*
 * Applies a fade-controlled seafoam light-cross filter, either on RenderScript allocations or
 * through a native byte-buffer routine in EffectsWrapper. apply reads the integer "fade" parameter
 * and asks the MipmapEffect base whether RenderScript is enabled for this image size. On
 * RenderScript it calls applySeaFoamLightCrossOnAllocation and waits for the context to finish;
 * otherwise it hands both byte buffers to seafoamlightcross4buf.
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

class SeafoamLightCrossEffect extends MipmapEffect {
    SeafoamLightCrossEffect(EffectsContext context) {
        super(context);
    }

    protected SeafoamLightCrossEffect(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters, CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumberParameter) parameters.get("fade")).getValue().intValue();
        boolean RSPass = isRenderScriptEnabled(src.getWidth(), src.getHeight());
        if (RSPass) {
            Allocation allocationIn = src.getAllocation(getRenderScript());
            Allocation allocationOut = dst.getAllocation(getRenderScript());
            applySeaFoamLightCrossOnAllocation(allocationIn, allocationOut, fade, ct);
            // Blocks until the queued RenderScript work has completed, so dst holds the result
            // when apply returns.
            getRenderScript().finish();
        } else {
            ByteBuffer srcByteBuffer = src.getByteBuffer();
            ByteBuffer dstByteBuffer = dst.getByteBuffer();
            // The source width and height are passed twice, once as the image size and once as the
            // processed size, and taskIDProvider.start() supplies the task id for the native call.
            EffectsWrapper.seafoamlightcross4buf(srcByteBuffer, dstByteBuffer,
                    src.getWidth(), src.getHeight(),
                    src.getWidth(), src.getHeight(),
                    fade, true, taskIDProvider.start());
        }
    }

    public void applySeaFoamLightCrossOnAllocation(Allocation allocationIn, Allocation allocationOut, int fade,
                                                   CancellationToken ct) {
        // Both dimensions come from the input allocation's type, and copy2DRangeFrom writes that
        // many cells, so the output allocation has to be at least as large as the input.
        final int width = allocationIn.getType().getX();
        final int height = allocationIn.getType().getY();
        // A fade of 100 skips the script and copies the input into the output unchanged; for
        // example, on a 640×480 image all 640×480 cells are copied.
        if (fade == 100) {
            allocationOut.copy2DRangeFrom(0, 0, width, height, allocationIn, 0, 0);
        } else {
            getRsFactory()
                    .mScriptSeafoamLightCrossinvoke_set_params_seafoam_light_cross_foreach(allocationIn,
                            allocationOut,
                            fade,
                            ct);
        }
    }
}
