/*
 * Renders a stencil look over a paper texture taken from bundled assets. apply loads the selected
 * paper image at the source size. It then runs either a two-pass RenderScript pipeline or the
 * native stenciler4buf routine, and disposes the paper image on both paths. On the RenderScript
 * path, the first pass builds an 8-bit mask from the source using vignette, intensity and gamma.
 * An optional median blur softens that mask, and the second pass combines source, paper, color,
 * fade and mask into the destination.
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
import com.renlenex.effects.parameter.ColorParameter;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;

class StencilerEffect extends MipmapEffect {

  /**
   * The texture enum index selects an entry directly, so an index outside 0..7 fails here. Each
   * name is looked up under the 2048 asset folder.
   */
  private static final String FILE_NAMES[] = {
          "paper_1_2048.jpg",
          "paper_2_2048.jpg",
          "paper_3_2048.jpg",
          "paper_4_2048.jpg",
          "paper_5_2048.jpg",
          "paper_6_2048.jpg",
          "paper_7_2048.jpg",
          "paper_8_2048.jpg"};

  StencilerEffect(EffectsContext context) {
    super(context);
  }

  protected StencilerEffect(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected void apply(ImageData srcImage, ImageData dstImage, Map<String, Parameter<?>> parameterMap, CancellationToken token, EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
    int fade = ((NumberParameter) parameterMap.get("fade")).getValue().intValue();
    int intensity = ((NumberParameter) parameterMap.get("intensity")).getValue().intValue();
    // Gamma is rescaled from percent to a 0..2.55 factor, so 50 becomes 1.275. Vignette below
    // becomes a fraction in the same way, so 40 becomes 0.4.
    float gamma = ((NumberParameter) parameterMap.get("gamma")).getValue().floatValue() / 100 * 2.55f;
    int paperBlur = ((NumberParameter) parameterMap.get("median")).getValue().intValue();
    float vignette = ((NumberParameter) parameterMap.get("vignette")).getValue().floatValue() / 100;
    int color = ((ColorParameter) parameterMap.get("color")).getValue();
    int paper = ((EnumParameter) parameterMap.get("texture")).getIndex();

    // Requested at the source width and height so the paper matches the image being processed on
    // either path.
    Bitmap b = getContext().getBitmapFromAssets("2048/" + FILE_NAMES[paper], srcImage.getWidth(), srcImage.getHeight());
    ImageData paperImage = new ImageData(b);

    if (isRenderScriptEnabled(srcImage.getWidth(), srcImage.getHeight())) {
      applyStencilerOnAllocation(srcImage.getAllocation(getRenderScript()),
              dstImage.getAllocation(getRenderScript()),
              paperImage.getAllocation(getRenderScript()),
              vignette, paperBlur, intensity, gamma, color, fade, token);
      getRenderScript().finish();
    } else {
      EffectsWrapper.stenciler4buf(srcImage.getByteBuffer(), dstImage.getByteBuffer(),
              srcImage.getWidth(), srcImage.getHeight(), srcImage.getWidth(), srcImage.getHeight(),
              vignette, paperBlur, intensity, gamma, color,
              paperImage.getByteBuffer(), paperImage.getWidth(), paperImage.getHeight(), fade, true, taskIDProvider.start());
    }
    // Disposed after both paths, so the paper's allocation or buffer must not be used past this
    // point.
    paperImage.dispose();
  }


  @Override
  public boolean hasRenderScript() {
    return true;
  }

  private void applyStencilerOnAllocation(Allocation srcAllocation, Allocation dstAllocation, Allocation paperAllocation,
                                          double vignette, int paperBlur, int intensity, float gamma, int color, int fade, CancellationToken token) {
    RSEffectFactory rs = getRsFactory();
    int width = srcAllocation.getType().getX();
    int height = srcAllocation.getType().getY();
    // Fade 100 returns before the mask or paper is used, handing the source to dstAllocation.copy2DRangeFrom
    // instead.
    if (fade == 100) {
      dstAllocation.copy2DRangeFrom(0, 0, width, height, srcAllocation, 0, 0);
      return;
    }
    Allocation vignetteAllocation = rs.getAllocationElementUnsigned_8Pixel_A(width, height);
    rs.mScriptStenciler_1invoke_set_params_stenciler_1_foreach(srcAllocation, (float) vignette, intensity, gamma, width, height, vignetteAllocation, token);

    if (paperBlur > 0) {
      // The median size is scaled against the shorter side with 1000 as reference and then made
      // odd. A short side of 1000 and median 5 give 5. A short side of 500 and median 1 give 0,
      // then 1, which skips the blur.
      paperBlur = Math.min(width, height) * paperBlur / 1000;
      paperBlur = 1 | paperBlur;
      // median blur is done on a bitmap copy of the alpha mask
      if (paperBlur > 1) {
        // ALPHA_8 gives one 8-bit channel per pixel to hold the mask. The bitmap is only scratch
        // storage and is recycled once vignetteAllocation.copyFrom has taken it back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        vignetteAllocation.copyTo(bitmap);
        rs.medianBlur(bitmap, 1, paperBlur, token);
        vignetteAllocation.copyFrom(bitmap);
        bitmap.recycle();
      }
    }

    // Runs whether or not the median blur ran. vignetteAllocation is destroyed only after this
    // pass has read it.
    rs.mScriptStenciler_2invoke_set_params_stenciler_2_foreach(srcAllocation,
            dstAllocation, paperAllocation, color, fade, vignetteAllocation, token);
    vignetteAllocation.destroy();
  }
}
