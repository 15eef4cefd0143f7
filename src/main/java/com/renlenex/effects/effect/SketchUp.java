/*
 * Renders a sketch look by combining the source with a texture image from assets, controlled by
 * line size, brightness, contrast and fade. apply loads the selected texture, wraps it in an
 * ImageData, and runs either applySketchUpOnAllocation on RenderScript or the native sketchup4buf
 * routine. It disposes of the texture once either path has run. On RenderScript, the texture and
 * the input are first converted into temporary single-byte gray allocations, which the sketch
 * script reads.
 */
package com.renlenex.effects.effect;

import android.graphics.Bitmap;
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

import java.nio.ByteBuffer;
import java.util.Map;

class SketchUp extends MipmapEffect {
    SketchUp(EffectsContext context) {
        super(context);
    }

    protected SketchUp(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    /**
     * The texture enum index selects an entry here; because there is only one entry, index 0 is
     * the only index that resolves.
     */
    private static final String[] FILE_NAMES = new String[] {
            "texture_3_2048.jpg",
    };

    @Override
    protected void apply(ImageData src, ImageData dst, Map<String, Parameter<?>> parameters, CancellationToken ct, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        final int lines_size = ((NumberParameter)parameters.get("lines")).getValue().intValue();
        final int brightness  = ((NumberParameter)parameters.get("brightness")).getValue().intValue();
        final int contrast = ((NumberParameter)parameters.get("contrast")).getValue().intValue();
        final int fade = ((NumberParameter)parameters.get("fade")).getValue().intValue();
        final int texture = ((EnumParameter) parameters.get("texture")).getIndex();


        // The texture is requested from the "2048/" asset folder with the source's width and
        // height; the native path still passes the texture's own dimensions separately.
        Bitmap textureBitmap = getContext().getBitmapFromAssets("2048/" + FILE_NAMES[texture], src.getWidth(), src.getHeight());
        final ImageData textureImageData = new ImageData(textureBitmap);

        final boolean isRSPass = isRenderScriptEnabled(src.getWidth(), src.getHeight());
        if (isRSPass) {
            Allocation allocation_in = src.getAllocation(getRenderScript());
            Allocation allocation_out = dst.getAllocation(getRenderScript());
            Allocation allocation_texture = textureImageData.getAllocation(getRenderScript());
            applySketchUpOnAllocation(allocation_in, allocation_out, allocation_texture, lines_size, brightness, contrast, fade, ct);
            // Waiting here guarantees that the script has finished with the texture allocation
            // before the texture is disposed below.
            getRenderScript().finish();
        } else  {
            ByteBuffer src_bytebuffer = src.getByteBuffer();
            ByteBuffer dst_bytebuffer = dst.getByteBuffer();
            ByteBuffer texture_bytebuffer = textureImageData.getByteBuffer();

            EffectsWrapper.sketchup4buf(src_bytebuffer, dst_bytebuffer,
                    src.getWidth(), src.getHeight(),
                    src.getWidth(), src.getHeight(),
                    texture_bytebuffer, textureImageData.getWidth(), textureImageData.getHeight(),
                    lines_size, brightness, contrast, fade, true, taskIDProvider.start());
        }
        // The texture wrapper is released on both paths after the effect has run, so a texture is
        // loaded for each call.
        textureImageData.dispose();
    }

    public void applySketchUpOnAllocation(
            Allocation allocationIn, Allocation allocationOut, Allocation allocation_texture,
            int lines_size, int brightness, int contrast, int fade, CancellationToken ct) {
        RSEffectFactory rsf =  getRsFactory();
        final int width  = allocationIn.getType().getX();
        final int height = allocationIn.getType().getY();
        // A fade of 100 copies the input unchanged and skips the gray conversions and the script
        // entirely.
        if (fade == 100) {
            allocationOut.copy2DRangeFrom(0, 0, width, height, allocationIn, 0, 0);
        } else {
            // Temporary U8 allocations hold gray copies of the texture at its own size and of the
            // input at the image size; the sketch script receives both, and both are destroyed
            // after the script call.
            Allocation allocation_texture_u8 = rsf.getAllocationElementU8(allocation_texture.getType().getX(), allocation_texture.getType().getY());
            rsf.mScriptUtilsConvertToGrayforEach_root(allocation_texture, allocation_texture_u8, ct);

            Allocation allocation_in_u8 = rsf.getAllocationElementU8(width, height);
            rsf.mScriptUtilsConvertToGrayforEach_root(allocationIn, allocation_in_u8, ct);
            rsf.mScriptSketchupinvoke_set_params_sketchup_foreach(
                            allocationIn,
                            allocationOut,
                            lines_size, brightness, contrast, fade,
                            allocation_texture_u8, allocation_in_u8, ct);
            allocation_texture_u8.destroy();
            allocation_in_u8.destroy();
        }
    }
}
