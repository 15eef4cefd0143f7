/*
 * Applies the comic boom look by blending the image with a texture loaded from the app assets.
 * apply reads fade, lines and brightness from the parameter map, loads the texture, and picks by
 * source size either RenderScript kernels or a native routine on byte buffers. On the RenderScript
 * path, applyComicBoomOnAllocation builds a grayscale copy of the input before running the main
 * kernel. The texture is disposed of after whichever path ran.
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
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class ComicBoomEffect extends MipmapEffect {

    private static final String OVERLAY_FILE_NAME = "texture_1_2048.jpg";

    ComicBoomEffect(EffectsContext context) {
        super(context);
    }

    protected ComicBoomEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source, ImageData result, Map<String, Parameter<?>> params, CancellationToken token, EffectsWrapper.NativeTaskIDProvider idProvider) {
        // Each key must be present and hold a NumberParameter; a missing key yields null, and the
        // getValue call then throws. Fractional values are truncated by intValue, so 12.7 becomes
        // 12.
        int paramFade = ((NumberParameter) params.get("fade")).getValue().intValue();
        int paramLines = ((NumberParameter) params.get("lines")).getValue().intValue();
        int paramBrightness = ((NumberParameter) params.get("brightness")).getValue().intValue();

        // The texture is requested at the source's width and height and is loaded for both paths,
        // because the native routine also takes its buffer and its own dimensions.
        Bitmap textureBitmap = getContext().getBitmapFromAssets("2048/" + OVERLAY_FILE_NAME, source.getWidth(), source.getHeight());
        ImageData renderScriptTexture = new ImageData(textureBitmap);

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            applyComicBoomOnAllocation(source.getAllocation(getRenderScript()), result.getAllocation(getRenderScript()), renderScriptTexture.getAllocation(getRenderScript()), paramLines, paramBrightness, paramFade, token);
            getRenderScript().finish();
        } else {
            EffectsWrapper.comicboom4buf(source.getByteBuffer(), result.getByteBuffer(), source.getWidth(), source.getHeight(),source.getWidth(), source.getHeight(), renderScriptTexture.getByteBuffer(), renderScriptTexture.getWidth(), renderScriptTexture.getHeight(), paramLines, paramBrightness, paramFade, true, idProvider.start());
        }
        renderScriptTexture.dispose();
    }

    public void applyComicBoomOnAllocation(Allocation in, Allocation out, Allocation renderScriptTexture, int paramLines, int paramBrightness, int paramFade, CancellationToken token) {
        final RSEffectFactory rsEffectFactory = getRsFactory();
        final int width = in.getType().getX();
        final int height = in.getType().getY();

        // Only a fade of exactly 100 skips the kernels and the gray buffer; a fade of 99 still
        // runs the full pass.
        if (paramFade == 100) {
            out.copy2DRangeFrom(0, 0, width, height, in, 0, 0);
        } else {
            // The one-channel gray allocation must be filled before the comic boom kernel receives
            // it, and it is destroyed only after that kernel call returns.
            final Allocation gray = rsEffectFactory.getAllocationElementU8(width, height);
            rsEffectFactory.mScriptUtilsConvertToGrayforEach_root(in, gray, token);
            rsEffectFactory.mScriptComicboominvoke_set_params_comicboom_foreach(in, out, renderScriptTexture, paramLines, paramBrightness, paramFade, gray, token);
            gray.destroy();
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }
}
