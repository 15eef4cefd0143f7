/*
 * Filters an image with a shaped kernel sized from the "radius" parameter. It chooses between a
 * RenderScript pipeline and a native buffer routine depending on image size. The RenderScript path
 * converts the source into a three-channel integer image and builds an integral image from it. It
 * then writes the kernel pass into dest and, for a nonzero fade, mixes the source back in.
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

class LensBlurEffect extends MipmapEffect {

    LensBlurEffect(EffectsContext context) {
        super(context);
    }

    protected LensBlurEffect(Parcel in) {
        super(in);
    }

    @Override
    protected void apply(ImageData source,
                         ImageData dest,
                         Map<String, Parameter<?>> parameters,
                         CancellationToken cancellationToken,
                         EffectsWrapper.NativeTaskIDProvider taskIDProvider) {
        // All six parameters are cast without null checks, so each must be present in the map.
        int fade = ((NumberParameter)parameters.get("fade")).getValue().intValue();
        int lightness = ((NumberParameter)parameters.get("lightness")).getValue().intValue();
        int threshold_rm = ((NumberParameter)parameters.get("threshold_rm")).getValue().intValue();
        int radius = ((NumberParameter)parameters.get("radius")).getValue().intValue();
        int shape = ((EnumParameter)parameters.get("shape")).getIndex();
        int multi = ((NumberParameter)parameters.get("multi")).getValue().intValue();

        if (isRenderScriptEnabled(source.getWidth(), source.getHeight())) {
            this.applyLensBlurOnAllocation(source.getAllocation(getRenderScript()),
                    dest.getAllocation(getRenderScript()),
                    fade, lightness, threshold_rm, radius, shape, multi, cancellationToken);
            // Blocks until queued RenderScript work finishes, so dest holds the result when apply
            // returns.
            getRsFactory().getRenderScript().finish();
        } else {
            // Width and height are passed twice, and the native task id is obtained inline from
            // start().
            EffectsWrapper.lensblur4buf(source.getByteBuffer(), dest.getByteBuffer(),
                    source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(),
                    fade, lightness, threshold_rm, radius, shape, multi,
                    true, taskIDProvider.start());
        }
    }

    @Override
    public boolean hasRenderScript() {
        return true;
    }

    public void applyLensBlurOnAllocation(Allocation source, Allocation dest,
                                          int fade,
                                          int lightness,
                                          int threshold_rm,
                                          int radius,
                                          int shape,
                                          int multi,
                                          CancellationToken cancellationToken) {
        RSEffectFactory rsFactory = getRsFactory();
        int width = source.getType().getX();
        int height = source.getType().getY();

        int const1 = 16;
        int const2 = 0x100000;// pixels per megapixel
        int const3 = 4;
        int const4 = 5;

        // Integer halving means a radius of 0 or 1 gives spot_rad 0, which later copies the source
        // unchanged.
        int spot_rad = radius / 2;

        // Counts whole megapixels with truncation: 4000x3000 = 12,000,000 pixels gives 11.
        int opencl_correct = width * height / const2;
        // Step count s: for radius 100 on that image, spot_rad is 50 and s is 7. Since 50 > 16 and
        // 11 >= 4, s grows by 3 to 10. The cap of 50/5 = 10 is not exceeded, so s stays 10.
        int s = (int)Math.sqrt(spot_rad);
        if(s == 0)s=1;
        if(spot_rad > const1 && (opencl_correct >= const3))s += (int)Math.sqrt(opencl_correct);
        if(s > (spot_rad / const4))s = (spot_rad / const4) + 1;

        // Full fade or a zero spot radius copies source to dest and returns before any temporary
        // allocation is made.
        if(fade == 100 || spot_rad == 0 || s == 0){

            dest.copy2DRangeFrom(0,0,width,height,source,0,0);
            return;
        }
        // For images of at most 65536 pixels, such as 256x256, a spot radius of 12 is replaced by
        // 4 with one step.
        if(spot_rad == 12 && width*height <= 0x10000){
            spot_rad = 4;
            s = 1;
        }
        radius = 0;
        // Recomputes radius as an odd 2k+1 from spot_rad/s, scaled per shape by about 0.6436, 1 or
        // 0.866. Shape 1 with the example above gives 50/10*2+1 = 11; any other shape index leaves
        // radius 0.
        switch (shape) {
            case 0:
                radius = (int)((double)spot_rad * Math.sqrt(Math.sqrt(2.0)-1.0))/s*2+1;
                break;
            case 1:
                radius = spot_rad/s*2+1;
                break;
            case 2:
                radius = (int)(Math.sqrt(3.0)*(double)spot_rad/2.0)/s*2+1;
                break;
            default:
                break;
        }
        // An unrecognised shape leaves radius at 0, so the source is copied unchanged.
        if(radius == 0)
        {
            dest.copy2DRangeFrom(0,0,width,height,source,0,0);
            return;
        }

        Allocation utils_image_int32_3;


        // Both temporaries are sized to the image and are destroyed as soon as the kernel pass has
        // written dest.
        utils_image_int32_3 = rsFactory.getAllocationElementI32_3(width, height);
        Allocation utilsIntegralImageData = rsFactory.getAllocationElementU32_3(width, height);

        // Convert RGB2YUV
        rsFactory.mScriptUtilsConvertRGBAToYUVinvoke_set_params_RGBA_to_YUV_foreach(
                source,
                lightness,
                threshold_rm,
                multi,
                utils_image_int32_3,
                cancellationToken
        );

        // Create integral image
        rsFactory.mScriptUtilsCreateIntegralImageinvoke_set_params_utils_image_integral(utils_image_int32_3,
                utilsIntegralImageData, cancellationToken);

        // Apply lensblur.
        rsFactory.scriptfieldScriptUtilsConvertYUVToRGBAforEach_root(
                dest,
                spot_rad,
                shape,
                s,
                radius,
                utils_image_int32_3,
                utilsIntegralImageData,
                cancellationToken
        );

        utils_image_int32_3.destroy();
        utilsIntegralImageData.destroy();

        // Fade 0 keeps the filtered result as is. Otherwise the source is mixed back with weight
        // 255*(100-fade)/100 in integer math, so fade 40 gives 153.
        if (fade != 0)
        {
            rsFactory.mScriptUtilsConstAlphaBlendinvoke_set_params_utils_const_alpha_blend_foreach(
                    source,
                    dest,
                    255 * (100 - fade) / 100,
                    cancellationToken
            );
        }
    }
}
