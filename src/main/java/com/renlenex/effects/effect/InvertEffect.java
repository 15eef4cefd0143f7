/*
 * Two paths process an image under the "amount" parameter. applyAsync passes the pixels and
 * "amount" to a native routine on the effect executor, then blends the result into dest against
 * the source using "blendmode" and a fixed fade of 0. updateRenderInstruction draws a lazily built
 * GLSL program that inverts each pixel's RGB, replaces its hue with "amount" and forces full
 * saturation while keeping lightness. It then hands the source and destination textures to the
 * renderer's active blend instruction along with the "fade" parameter. The program stays in a
 * field until resetState unloads it.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.gles2.GLUniform;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLEffectInstruction;
import com.renlenex.effects.renderer.GLRenderer;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

// package private
class InvertEffect extends Effect {

    /**
     * Created on the first updateRenderInstruction call and reused afterwards; resetState unloads
     * it and sets it to null, so the next call rebuilds and reloads it.
     */
    private GLEffectInstruction glInvertInstruction;

    InvertEffect(EffectsContext context) {
        super(context);
    }

    protected InvertEffect(Parcel in) {
        super(in);
    }

    @Override
    public Task<ImageData> applyAsync(final ImageData source,
                                               final ImageData dest,
                                               final Map<String, Parameter<?>> parameters,
                                               final CancellationToken cancellationToken) {
        // A token that is already cancelled returns a cancelled task before any native work or
        // task id is set up.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Transaction identifier for native task: obtained when the work starts, interrupted by a
        // cancel, and released once when the work ends.
        final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(cancellationToken);

        return Task.call(new Callable<ImageData>() {
            @Override
            public ImageData call() {
                // The id is obtained only when the executor actually runs the callable; both
                // native calls below share it.
                final int taskId = taskIdProvider.start();
                Parameter parameter = parameters.get("blendmode");
                // Missing "blendmode" falls back to mode index 0.
                int blendMode = 0;
                if (parameter != null) {
                    EnumParameter enumParameter = (EnumParameter) parameter;
                    blendMode = enumParameter.getIndex();
                }
                // "amount" is cast without a null check and must be present; otherwise the
                // callable throws and the returned task is faulted.
                NumberParameter degree = (NumberParameter) parameters.get("amount");
                float degreeValue = degree.getValue().floatValue();

                // Reads source and writes dest, with "amount" passed as the float after the fixed
                // 0.0f.
                EffectsWrapper.invert4buf(source.getByteBuffer(), dest.getByteBuffer(), source.getWidth(), source.getHeight(), 0.0f, degreeValue, true, true, taskId);
                // Reads dest and writes the blend back into dest, so it has to follow invert4buf.
                // Fade is fixed at 0 here, so the "fade" parameter only affects the GL path.
                EffectsWrapper.blending(source.getByteBuffer(), dest.getByteBuffer(), null, dest.getByteBuffer(),
                        source.getWidth(), source.getHeight(), true, true, true, blendMode, 0, true, taskId);
                // Release transaction identifier for native task.
                taskIdProvider.stop();
                return dest;
            }
        }, getContext().getEffectExecutor(), cancellationToken);
    }

    @Override
    public boolean hasRenderScript() {
        // There is no RenderScript path; work goes through either the native buffers or the GL
        // instruction.
        return false;
    }

    @Override
    public Task<Number> updateRenderInstruction(ImageData sourceData, CancellationToken cancellationToken) {
        // Reads "amount" from the effect's own parameters, with an unchecked cast, so the entry
        // must exist.
        NumberParameter degree = (NumberParameter) getParameters().get("amount");
        float degreeValue = degree.getValue().floatValue();
        final GLRenderer renderer = getRenderer();

        // Check GL instructions.
        if (glInvertInstruction == null) {
            // Program text is supplied by the anonymous subclass. It is compiled when load runs
            // below, not at construction.
            glInvertInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                // In the shader, getMaxMin returns the largest channel in .r and the smallest in
                // .g. RGBtoHSL returns hue, saturation and lightness in .r, .g, .b, each in 0..1.
                // Equal channels (del_Max 0) give hue and saturation 0. For pure red (1,0,0): max
                // 1, min 0, L 0.5, S = 1/(2-1-0) = 1, del_G = del_B = 0.6667, so H = del_B - del_G
                // = 0. HSL_Hue_2_RGB wraps vH into 0..1 and picks one of four ranges. HSLtoRGB
                // returns gray at L when S is 0.
                @Override
                protected String getFragmentShader() {
                    // main optionally inverts rgb, converts to HSL, and adds
                    // replaceDeltaSaturation/50 to saturation, clamped to 0..1. It replaces the
                    // hue outright with hue/360, so every pixel gets the same hue, and writes
                    // alpha as 1.0. When IOS is defined the texel is swizzled .gbar on read and
                    // .argb on write.
                    return "precision highp float;\n" +
                            "\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float hue;\n" +
                            "uniform float replaceDeltaSaturation;\n" +
                            "uniform int invert;\n"+
                            "vec2 getMaxMin(float v1,float v2,float v3){\n" +
                            "    vec2 maxMin;\n" +
                            "    float min;\n" +
                            "    float max;\n" +
                            "    if(v1>v2)\n" +
                            "    {\n" +
                            "        max = v1;\n" +
                            "        min = v2;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        max = v2;\n" +
                            "        min = v1;\n" +
                            "    }\n" +
                            "    if(v3>max)\n" +
                            "    {\n" +
                            "        max = v3;\n" +
                            "    }\n" +
                            "    if(v3<min)\n" +
                            "    {\n" +
                            "        min = v3;\n" +
                            "    }\n" +
                            "    maxMin.r = max;\n" +
                            "    maxMin.g = min;\n" +
                            "    return maxMin;\n" +
                            "}\n" +
                            "vec3 RGBtoHSL(float red,float green, float blue)\n" +
                            "{\n" +
                            "    vec3 HSL;\n" +
                            "    float var_R = red;\n" +
                            "    float var_G = green;\n" +
                            "    float var_B = blue;\n" +
                            "    vec2 maxMin = getMaxMin(red,green,blue);\n" +
                            "    float del_Max = maxMin.r - maxMin.g;\n" +
                            "    HSL.b = ( maxMin.r + maxMin.g )/2.0;\n" +
                            "    if ( del_Max == 0.0 )\n" +
                            "    {\n" +
                            "        HSL.r = 0.0;\n" +
                            "        HSL.g = 0.0;\n" +
                            "    }else{\n" +
                            "        if (HSL.b < 0.50 ){\n" +
                            "            HSL.g = del_Max/( maxMin.r + maxMin.g );\n" +
                            "        }\n" +
                            "        else {\n" +
                            "            HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );\n" +
                            "        }\n" +
                            "        float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        if( var_R == maxMin.r )\n" +
                            "        {\n" +
                            "            HSL.r = del_B - del_G;\n" +
                            "        }else\n" +
                            "        {\n" +
                            "            if ( var_G == maxMin.r )\n" +
                            "            {\n" +
                            "                HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;\n" +
                            "            }\n" +
                            "            else\n" +
                            "            {\n" +
                            "                if ( var_B == maxMin.r )\n" +
                            "                {\n" +
                            "                    HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;\n" +
                            "                }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        if ( HSL.r < 0.0 ) HSL.r += 1.0;\n" +
                            "        if ( HSL.r > 1.0 ) HSL.r -= 1.0;\n" +
                            "    }\n" +
                            "    return HSL;\n" +
                            "}\n" +
                            "float HSL_Hue_2_RGB(float v1,float v2,float vH )\n" +
                            "{\n" +
                            "    if ( vH < 0.0 ) vH += 1.0;\n" +
                            "    if ( vH > 1.0 ) vH -= 1.0;\n" +
                            "    if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );\n" +
                            "    if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );\n" +
                            "    if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n" +
                            "    return v1;\n" +
                            "}\n" +
                            "vec3 HSLtoRGB(vec3 HSL)\n" +
                            "{\n" +
                            "    vec3 RGB;\n" +
                            "    float H=HSL.r,S = HSL.g,L = HSL.b;\n" +
                            "    if(HSL.g == 0.0)\n" +
                            "    {\n" +
                            "        RGB.r = L;\n" +
                            "        RGB.g = L;\n" +
                            "        RGB.b = L;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        float var_1,var_2;\n" +
                            "        if ( L < 0.5 )\n" +
                            "        {\n" +
                            "            var_2 = L * ( 1.0 + S );\n" +
                            "        }\n" +
                            "        else\n" +
                            "        {\n" +
                            "            var_2 = ( L + S ) - ( S * L );\n" +
                            "        }\n" +
                            "        var_1 = 2.0 * L - var_2;\n" +
                            "        RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n" +
                            "        RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );\n" +
                            "        RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n" +
                            "    }\n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "void main() {\n" +
                                "#ifdef IOS\n" +
                                "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                                "#else\n" +
                                "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                                "#endif\n"+
                                "    if(invert == 1){\n"+
                                "        color = vec4(1.0-color.rgb,color.a);\n" +
                                "    }\n"+
                            "    vec3 HSL = RGBtoHSL(color.r,color.g,color.b);\n" +
                            "    float saturation = HSL.g;\n" +
                            "    saturation += replaceDeltaSaturation/50.0;\n" +
                            "    if(saturation>1.0){\n" +
                            "        saturation = 1.0;\n" +
                            "    }else{\n" +
                            "        if(saturation<0.0){\n" +
                            "            saturation = 0.0;\n" +
                            "        }\n" +
                            "    }\n" +
                            "    HSL.r = hue/360.0;\n" +
                            "    HSL.g = saturation;\n" +
                            "    vec3 RGB = HSLtoRGB(HSL);\n" +
                            "    vec4 destColor = vec4(RGB.r,RGB.g,RGB.b,1.0);\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = destColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = destColor.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Load instruction.
        if (!glInvertInstruction.isLoaded()) {
            // Compiles the program only when it is not already loaded, so repeated calls reuse it.
            glInvertInstruction.load();
        }

        // Get source and dest textures
        final GLTexture sourceTexture = getRenderer().getSource();
        // The destination texture matches the source size, one output pixel per source pixel.
        final GLTexture destTexture = getRenderer().getDest(sourceTexture.getWidth(), sourceTexture.getHeight());

        // Texture coordinates are reset before each draw so the quad covers the whole source
        // again.
        glInvertInstruction.resetTexCoords();

        glInvertInstruction.quadTextureAtIndex(0).setTexture(sourceTexture);
        // The shader divides this by 360, so an amount of 180 sets every pixel's hue to 0.5.
        glInvertInstruction.setUniform("hue", degreeValue, GLUniform.UniformType.f1);
        // 50 adds 1.0 to saturation. Since saturation from RGBtoHSL is already at least 0, the
        // result always clamps to 1.0. Example: gray 0.2 inverts to 0.8 with S 0, which becomes 1.
        // With amount 0, var_2 = 1.0 and var_1 = 0.6, giving output (1.0, 0.6, 0.6).
        glInvertInstruction.setUniform("replaceDeltaSaturation", 50.0f, GLUniform.UniformType.f1);
        // Set as an int so it matches `uniform int invert`; only the value 1 enables the inversion
        // branch.
        glInvertInstruction.setUniform("invert", 1, GLUniform.UniformType.i1);

        getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(glInvertInstruction, destTexture);

        // The drawing is already done; the continuation only configures the renderer's active
        // blend step. It runs however the preparation task ends and does not inspect it.
        return renderer.prepareForEffect(this)
                .continueWith(new Continuation<Object, Number>() {
                    @Override
                    public Number then(Task<Object> task) {
                        // With no blend instruction active, nothing is configured and 0 is
                        // returned. 100 is returned after setup.
                        if (!(renderer.getActiveRenderInstructions() instanceof GLBlendInstruction)) {
                            return 0;
                        }

                        GLBlendInstruction blendInstruction = (GLBlendInstruction) renderer.getActiveRenderInstructions();

                        blendInstruction.resetTexCoords();

                        NumberParameter fadeNumberParameter = (NumberParameter) getParameter("fade");
                        if (fadeNumberParameter != null) {
                            float fade = fadeNumberParameter.getValue().floatValue();
                            // Fade is a percentage turned into 0..1, so 25 gives 0.25. Without a
                            // "fade" parameter, the previous blendFade stays.
                            blendInstruction.blendFade = fade / 100.0f;
                        }
                        blendInstruction.setPremultiplyDest(true);
                        blendInstruction.setPremultiplySource(true);
                        blendInstruction.setCopySourceAlpha(true);
                        // The textures captured from the draw above are bound here, the original
                        // at index 0 and the shader output at index 1, so the blend reads both.
                        blendInstruction.quadTextureAtIndex(0).setTexture(sourceTexture);
                        blendInstruction.quadTextureAtIndex(1).setTexture(destTexture);

                        return 100;
                    }
                });
    }

    @Override
    public void resetState() {
        super.resetState();

        // Releases the compiled program before clearing the field; it is skipped when nothing was
        // built.
        if (glInvertInstruction != null) {
            glInvertInstruction.unload();
        }
        glInvertInstruction = null;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Observable only notifies after setChanged, and the changed observable is forwarded as
        // the argument.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    protected synchronized boolean free() {
        // Returns true without releasing anything; the GL program is released in resetState.
        return true;
    }
}
