/*
 * Implements a colour-splash effect: pixels whose hue falls inside up to three ranges keep their
 * colour, and the rest turn gray or sepia. The CPU path in applyAsync only copies source into
 * dest. The GL path in updateRenderInstruction builds two shader instructions on first use, turns
 * the selected-hue and offset parameters into wrapped hue bounds, and draws the splash pass into
 * the renderer's destination texture. A second pass renders the whole image gray or sepia into a
 * cached texture, which is kept until the source texture object or the mode changes; a
 * continuation then hands that texture to the active blend instruction. free releases the cached
 * texture, and resetState drops both instructions so the next update recreates them.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.cache.Hash;
import com.renlenex.effects.gles2.GLUniform;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLEffectInstruction;
import com.renlenex.effects.renderer.GLRenderer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

//## Notes:
//
// * The grayscale shader step will be executed only once per image and mode
//
class ColorSplashEffect extends Effect {

    /**
     * The source texture and mode grayscaleTexture was drawn from; set together with the texture,
     * so in free() a non-null value is what lets grayscaleTexture be released.
     */
    private List<Hash> grayscaleHashes;

    /**
     * Created lazily in updateRenderInstruction and drawn only when the cached texture has to be
     * rebuilt; resetState unloads it and sets it to null, so the next update creates it again.
     */
    private GLEffectInstruction grayscaleInstruction; //render to grayscaleTexture

    /**
     * Built on the first update and then reused while the source and mode stay the same, so the
     * grayscale pass runs once per image and mode rather than once per parameter change.
     */
    private GLTexture grayscaleTexture;

    /**
     * Drawn on every updateRenderInstruction, since the hue bounds can change without the source
     * or mode changing; created lazily there and cleared by resetState like grayscaleInstruction.
     */
    private GLEffectInstruction splashColorInstruction;

    ColorSplashEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Nothing beyond the base state is read from the parcel, so the cached texture, its hashes and
     * both instructions start null and are built on the next updateRenderInstruction.
     */
    protected ColorSplashEffect(Parcel in) {
        super(in);
    }

    /**
     * Returns an already-cancelled task when cancellation was requested before the call. Otherwise
     * it copies source into dest on the context's effect executor and yields dest; parameters are
     * not used, so the colour splash itself only happens on the GL path.
     */
    @Override
    public Task<ImageData> applyAsync(final ImageData source,
                                      final ImageData dest,
                                      final Map<String, Parameter<?>> parameters,
                                      CancellationToken cancellationToken) {
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }
        // The token is also passed to Task.call, so a cancellation that arrives before the
        // callable starts gives a cancelled task instead of running the copy.
        return Task.call(new Callable<ImageData>() {
                          @Override
                          public ImageData call() {
                              source.copyTo(dest);
                              return dest;
                          }
                      },
                getContext().getEffectExecutor(),
                cancellationToken);
    }

    /**
     * Returns false: there is no RenderScript variant, and the work is done by the GL shaders
     * below and the plain copy in applyAsync.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }

    /**
     * Sets uniforms and issues both draws before returning. It then returns a task that configures
     * the renderer's active blend instruction once prepareForEffect completes; the task's value is
     * 100 when that instruction is a GLBlendInstruction and 0 otherwise.
     */
    @Override
    public Task<Number> updateRenderInstruction(ImageData data, CancellationToken cancellationToken) {

        // Captured by the continuation below, which reads the active render instruction from it;
        // the draws themselves go through getRenderer().
        final GLRenderer renderer = getContext().getRenderer();

        // Built once and then reused across calls; only the uniforms and the bound texture change
        // per call.
        if (splashColorInstruction == null) {
            splashColorInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    // Converts each texel to CIE L*C*h: sRGB linearisation, the sRGB-to-XYZ matrix
                    // on values scaled to 0..100, then the Lab transform, with h in degrees (an
                    // atan result of zero or less becomes 360 minus its magnitude). Pure red gives
                    // h near 40. A texel keeps its colour when any range with a non-negative
                    // minHue contains h. Otherwise it becomes the RGB average in splashMode 0, or
                    // the sepia mix with alpha 1.0 in other modes. When all three minHue values
                    // are negative, texels pass through unchanged.
                    return "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying lowp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "//uniform float minHue;\n" +
                            "//uniform float maxHue;\n" +
                            "\n" +
                            "uniform float minHue1;\n" +
                            "uniform float maxHue1;\n" +
                            "uniform float minHue2;\n" +
                            "uniform float maxHue2;\n" +
                            "uniform float minHue3;\n" +
                            "uniform float maxHue3;\n" +
                            "\n" +
                            "uniform int splashMode;\n" +
                            "\n" +
                            "float changecolor(float color)\n" +
                            "{\n" +
                            "    float resturnColor;\n" +
                            "    if(color>0.0404500)\n" +
                            "    {\n" +
                            "        resturnColor =pow(((color+0.055000)/1.055000),2.400000);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        resturnColor=color/12.920000;\n" +
                            "    }\n" +
                            "    return resturnColor;\n" +
                            "}\n" +
                            "\n" +
                            "float changeXYZElement(float e)\n" +
                            "{\n" +
                            "    if(e > 0.008856)\n" +
                            "    {\n" +
                            "        e = pow( e,( 1.000000/3.000000 ));\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "}\n" +
                            "vec3 XYZtoLCH(float X,float Y,float Z)\n" +
                            "{\n" +
                            "    float ref_X =  95.047000;\n" +
                            "    float ref_Y = 100.000000;\n" +
                            "    float ref_Z = 108.883000;\n" +
                            "    X/=ref_X;\n" +
                            "    Y/=ref_Y;\n" +
                            "    Z/=ref_Z;\n" +
                            "    X = changeXYZElement(X);\n" +
                            "    Y = changeXYZElement(Y);\n" +
                            "    Z = changeXYZElement(Z);\n" +
                            "    float CIE_L = ( 116.000000 * Y ) - 16.000000;\n" +
                            "    float CIE_A = 500.000000 * ( X - Y );\n" +
                            "    float CIE_B = 200.000000 * ( Y - Z );\n" +
                            "    float H = atan( CIE_B,CIE_A );\n" +
                            "    if(H > 0.000000)\n" +
                            "    {\n" +
                            "        H = degrees(H);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        H=360.000000 - degrees(abs(H));\n" +
                            "    }\n" +
                            "    float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n" +
                            "    //CIE-C* = sqrt( CIE-a* ^ 2 + CIE-b* ^ 2 )\n" +
                            "    vec3 LCH = vec3(CIE_L,C,H);\n" +
                            "    //return H;\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "vec3 RGBtoLCH(float red,float green,float blue)\n" +
                            "{\n" +
                            "    red=changecolor(red);\n" +
                            "    green=changecolor(green);\n" +
                            "    blue=changecolor(blue);\n" +
                            "    red*=100.000000;\n" +
                            "    green*=100.000000;\n" +
                            "    blue*=100.000000;\n" +
                            "    float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n" +
                            "    float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n" +
                            "    float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n" +
                            "    vec3 LCH = XYZtoLCH(X,Y,Z);\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "\n" +
                            "bool isColorInSplashRange(float localMinHue,float localMaxHue,float currentHue){\n" +
                            "    \n" +
                            "    bool result = false;\n" +
                            "    \n" +
                            "    if(localMinHue <= localMaxHue)\n" +
                            "    {\n" +
                            "        if(currentHue > localMinHue && currentHue < localMaxHue)\n" +
                            "        {\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }else{\n" +
                            "        if(currentHue > localMinHue || currentHue < localMaxHue){\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }\n" +
                            "    \n" +
                            "    return result;\n" +
                            "}\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "#ifdef IOS\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "    vec3 LCH = RGBtoLCH(vColor.r,vColor.g,vColor.b);\n" +
                            "    float hue= LCH.z;\n" +
                            "    vec4 newColor;\n" +
                            "    \n" +
                            "    if(minHue1<0.0 && minHue2<0.0 && minHue3<0.0){\n" +
                            "#ifdef IOS\n" +
                            "        gl_FragColor=vColor.argb;\n" +
                            "#else\n" +
                            "        gl_FragColor=vColor.rgba;\n" +
                            "#endif\n" +
                            "        return;\n" +
                            "    }\n" +
                            "    if((minHue1>=0.0 && isColorInSplashRange(minHue1,maxHue1,hue)) || (minHue2>=0.0 && isColorInSplashRange(minHue2,maxHue2,hue)) || (minHue3>=0.0 && isColorInSplashRange(minHue3,maxHue3,hue))){\n" +
                            "        newColor = vColor;\n" +
                            "    }\n" +
                            "    else{\n" +
                            "        if(splashMode == 0){\n" +
                            "            float sum = (vColor.r+vColor.g+vColor.b)/3.0;\n" +
                            "            newColor = vec4(sum,sum,sum,vColor.a);\n" +
                            "        }else{\n" +
                            "            float red = 0.393000*vColor.r+0.769000*vColor.g+0.189000*vColor.b;\n" +
                            "            float green = 0.349000*vColor.r+0.686000*vColor.g+0.168000*vColor.b;\n" +
                            "            float blue = 0.272000*vColor.r+0.534000*vColor.g+0.131000*vColor.b;\n" +
                            "            newColor=vec4(red,green,blue,1.0);\n" +
                            "        }\n" +
                            "    }\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor=newColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor=newColor.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Applies the same gray and sepia formulas as the splash shader's out-of-range branch, but
        // to every pixel, and keeps the source alpha in both modes.
        if (grayscaleInstruction == null) {
            grayscaleInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    // Mode 0 writes the plain average of r, g and b, so (0.9, 0.3, 0.3) becomes
                    // 0.5 gray; any other mode applies the sepia matrix. When IOS is defined, the
                    // .gbar swizzle on read and the .argb swizzle on write cancel out, so channels
                    // leave in the order they arrived.
                    return "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform int splashMode;\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "#ifdef IOS\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "    vec4 newColor;\n" +
                            "    if(splashMode == 0){\n" +
                            "        float sum = (vColor.r+vColor.g+vColor.b)/3.0;\n" +
                            "        newColor = vec4(sum,sum,sum,vColor.a);\n" +
                            "    }else{\n" +
                            "        float red = 0.393000*vColor.r+0.769000*vColor.g+0.189000*vColor.b;\n" +
                            "        float green = 0.349000*vColor.r+0.686000*vColor.g+0.168000*vColor.b;\n" +
                            "        float blue = 0.272000*vColor.r+0.534000*vColor.g+0.131000*vColor.b;\n" +
                            "        newColor=vec4(red,green,blue,vColor.a);\n" +
                            "    }\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = newColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = newColor.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Each cast assumes the named parameter exists with that type. Number values are truncated
        // to int, so a hue of 12.7 is used as 12. The mode index is passed on unchanged as
        // splashMode.
        int mode = ((EnumParameter)getParameter("mode")).getIndex();
        int minHue1 = ((NumberParameter)getParameter("minHue1")).getValue().intValue();
        int maxHue1 = ((NumberParameter)getParameter("maxHue1")).getValue().intValue();
        int minHue2 = ((NumberParameter)getParameter("minHue2")).getValue().intValue();
        int maxHue2 = ((NumberParameter)getParameter("maxHue2")).getValue().intValue();
        int minHue3 = ((NumberParameter)getParameter("minHue3")).getValue().intValue();
        int maxHue3 = ((NumberParameter)getParameter("maxHue3")).getValue().intValue();
        // The code treats minHueN and maxHueN as distances below and above selectedHueN, not as
        // bounds; the bounds are formed below.
        int selectedHue1 = ((NumberParameter)getParameter("selectedHue1")).getValue().intValue();
        int selectedHue2 = ((NumberParameter)getParameter("selectedHue2")).getValue().intValue();
        int selectedHue3 = ((NumberParameter)getParameter("selectedHue3")).getValue().intValue();

        // a negative selected hue disables its range (-1 is treated as "off" by the shader)
        float minHue1Value = selectedHue1 < 0 ? -1.0f : processSelectedHue(selectedHue1 - minHue1);
        float minHue2Value = selectedHue2 < 0 ? -1.0f : processSelectedHue(selectedHue2 - minHue2);
        float minHue3Value = selectedHue3 < 0 ? -1.0f : processSelectedHue(selectedHue3 - minHue3);
        // The shader compares with strict inequalities, so the bounds themselves are excluded:
        // with both offsets 0, min equals max and no hue is kept for that range.
        float maxHue1Value = selectedHue1 < 0 ? -1.0f : processSelectedHue(selectedHue1 + maxHue1);
        float maxHue2Value = selectedHue2 < 0 ? -1.0f : processSelectedHue(selectedHue2 + maxHue2);
        float maxHue3Value = selectedHue3 < 0 ? -1.0f : processSelectedHue(selectedHue3 + maxHue3);

        // The destination texture is requested at the source's width and height, so the splash
        // pass and the cached texture share one size.
        final GLTexture source = getRenderer().getSource();
        final GLTexture dest = getRenderer().getDest(source.getWidth(), source.getHeight());

        // Built again, from the current source and mode, when the source texture (a new image) or
        // the mode changed since the last build.
        List<Hash> hashes = Arrays.asList(Hash.with(System.identityHashCode(source)), Hash.with(mode));
        // A null texture, on the first run or after free, forces a build even when the stored
        // hashes still match.
        if (grayscaleTexture == null || !hashes.equals(grayscaleHashes)) {
            // The previous texture is released before its reference is overwritten, because no
            // other field keeps it.
            if (grayscaleTexture != null) {
                grayscaleTexture.release();
            }
            grayscaleHashes = hashes;
            grayscaleTexture = new GLTexture(getRenderer().getExecutor(),
                    source.getWidth(),
                    source.getHeight());

            // Only splashMode is set here, because it is the only uniform the grayscale shader
            // reads; the source is bound to slot 0, which the shader samples.
            grayscaleInstruction.resetTexCoords();
            grayscaleInstruction.quadTextureAtIndex(0).setTexture(source);
            grayscaleInstruction.setUniform("splashMode", mode, GLUniform.UniformType.i1);

            // Renders the gray or sepia image into grayscaleTexture; later calls with the same
            // source object and mode skip this draw entirely.
            getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(grayscaleInstruction, grayscaleTexture);
        }

        // All seven uniforms are set on every call, so edited hue ranges or a new mode reach the
        // next draw without rebuilding the instruction.
        splashColorInstruction.quadTextureAtIndex(0).setTexture(source);
        splashColorInstruction.setUniform("splashMode", mode, GLUniform.UniformType.i1);
        splashColorInstruction.setUniform("minHue1", minHue1Value, GLUniform.UniformType.f1);
        splashColorInstruction.setUniform("minHue2", minHue2Value, GLUniform.UniformType.f1);
        splashColorInstruction.setUniform("minHue3", minHue3Value, GLUniform.UniformType.f1);
        splashColorInstruction.setUniform("maxHue1", maxHue1Value, GLUniform.UniformType.f1);
        splashColorInstruction.setUniform("maxHue2", maxHue2Value, GLUniform.UniformType.f1);
        splashColorInstruction.setUniform("maxHue3", maxHue3Value, GLUniform.UniformType.f1);
        splashColorInstruction.resetTexCoords();

        // Writes the splash result into dest; source is only sampled.
        getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(splashColorInstruction, dest);

        // Bolts continueWith runs whether the prepareForEffect task succeeded, failed or was
        // cancelled, and its result is not read here.
        return renderer.prepareForEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) {
                int scales = 0;

                // Only a GLBlendInstruction is configured; for any other active instruction
                // nothing is changed and scales stays 0.
                if (renderer.getActiveRenderInstructions() instanceof GLBlendInstruction) {
                    GLBlendInstruction blendInstruction = (GLBlendInstruction)renderer.getActiveRenderInstructions();

                    blendInstruction.resetTexCoords();
                    // The cached gray or sepia texture goes into slot 0 of the blend instruction,
                    // after its texture coordinates are reset.
                    blendInstruction.quadTextureAtIndex(0).setTexture(grayscaleTexture);

                    blendInstruction.setCopySourceAlpha(true);

                    blendInstruction.setPremultiplyDest(true);
                    blendInstruction.setPremultiplySource(true);

                    scales = 100;
                }

                return scales;
            }
        });
    }

    // wraps a hue offset back into the 0..360 range
    private float processSelectedHue(int hue) {

        // Adds or subtracts 360 only once, so inputs from -360 to 720 land in 0..360 (-20 gives
        // 340, 380 gives 20), while 0 and 360 come back unchanged.
        if (hue < 0) {
            hue += 360;
        } else if (hue > 360) {
            hue -= 360;
        }

        return hue;
    }

    /**
     * Synchronized on this effect. A non-null grayscaleHashes marks that a texture was built, and
     * that texture is then released and set to null. The hashes stay set, and the null texture
     * alone makes the next updateRenderInstruction build a new one. Returns true.
     */
    @Override
    protected synchronized boolean free() {
        if (grayscaleHashes != null) {
            grayscaleTexture.release();
            grayscaleTexture = null;
        }
        return true;
    }

    /**
     * Runs the base reset first, then unloads both shader instructions and sets them to null so
     * the next updateRenderInstruction recreates them; grayscaleTexture and its hashes are kept.
     */
    @Override
    public void resetState() {
        super.resetState();
        if (splashColorInstruction != null) {
            splashColorInstruction.unload();
        }
        if (grayscaleInstruction != null) {
            grayscaleInstruction.unload();
        }
        splashColorInstruction = null;
        grayscaleInstruction = null;
    }

    /**
     * Relays a notification from an observed object to this effect's own observers, passing the
     * observable rather than data as the argument. setChanged comes first, because
     * java.util.Observable sends nothing unless the changed flag is set.
     */
    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers(observable);
    }
}
