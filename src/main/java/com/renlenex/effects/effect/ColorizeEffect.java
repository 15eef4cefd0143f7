/*
 * Colorizes an image with one chosen hue. On the GL path, a shader replaces each pixel's hue,
 * shifts its saturation and draws the result into the renderer's destination texture. The
 * continuation then sets the fade and premultiply flags of the active blend instruction. On the
 * CPU path, applyAsync reads the hue, fade and blend mode from the passed map and runs two native
 * EffectsWrapper calls in turn on the effect executor, both under one task ID, and yields dest.
 * resetState drops the shader instruction so the next update builds and loads it again.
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

class ColorizeEffect extends Effect {

    /**
     * Created and loaded on the first updateRenderInstruction and then reused; resetState unloads
     * it and sets it to null.
     */
    private GLEffectInstruction glColorizeInstructions;
    ColorizeEffect(EffectsContext context) {
        super(context);
    }

    /**
     * No colorize state is read from the parcel, so the instruction starts null and is built on
     * the next updateRenderInstruction.
     */
    protected ColorizeEffect(Parcel in) {
        super(in);
    }

    /**
     * Returns a cancelled task at once if cancellation was already requested. Otherwise the native
     * work runs on the context's effect executor, and the task yields dest.
     */
    @Override
    public Task<ImageData> applyAsync(final ImageData source,
                                      final ImageData dest,
                                      final Map<String, Parameter<?>> parameters,
                                      CancellationToken cancellationToken) {

        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // One ID ties both native calls together, so an interrupt reaches whichever call is
        // running. A cancel only interrupts the native work; the ID is released once, at its end.
        final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(cancellationToken);

        return Task.call(new Callable<ImageData>() {
                          @Override
                          public ImageData call() {
                              // start() has to come before either native call, because both
                              // receive the ID it returns.
                              final int taskId = taskIdProvider.start();
                              // fade and amount must be present as NumberParameters, or the cast
                              // or dereference throws inside the callable and Task.call returns a
                              // faulted task. blendmode is optional and falls back to index 0;
                              // fade is truncated to int, so 37.9 is passed as 37.
                              final int  fade         = ((NumberParameter) parameters.get("fade")).getValue().intValue();
                              final Parameter blendParam = parameters.get("blendmode");
                              final int  blendMode    = blendParam != null ? ((EnumParameter) blendParam).getIndex() : 0 ;
                              // Hue comes from the passed map, like fade.
                              final float hue          = ((NumberParameter)parameters.get("amount")).getValue().floatValue();
                              // Receives the source and dest buffers, the image size, the hue and
                              // the shared task ID; the other literal arguments are the same on
                              // every call.
                              EffectsWrapper.invert4buf(source.getByteBuffer(),
                                      dest.getByteBuffer(),
                                      source.getWidth(),
                                      source.getHeight(),
                                      0.0f,
                                      hue,
                                      false,
                                      true,
                                      taskId);

                              // Runs after invert4buf on the same dest buffer, which it receives
                              // both as the second and as the fourth argument, with the third left
                              // null. The blend mode index and the integer fade read above are
                              // passed on as they are.
                              EffectsWrapper.blending(source.getByteBuffer(),
                                      dest.getByteBuffer(),
                                      null,
                                      dest.getByteBuffer(),
                                      source.getWidth(),
                                      source.getHeight(),
                                      true,
                                      true,
                                      true,
                                      blendMode,
                                      fade,
                                      true,
                                      taskId);
                              // Released here only, after both native calls.
                              taskIdProvider.stop();
                              return dest;
                          }
                      },
                getContext().getEffectExecutor(),
                cancellationToken);
    }

    /**
     * Returns false: there is no RenderScript variant, and the effect is rendered either by the
     * native calls or by the GL shader.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }

    /**
     * Unlike applyAsync, reads hue and saturation from the effect's own parameters, not from a
     * passed map; amount and deltaSaturation must exist as NumberParameters. Issues the draw
     * before returning, then returns a task whose value is 100 when the active render instruction
     * is a GLBlendInstruction and 0 otherwise.
     */
    @Override
    public Task<Number> updateRenderInstruction(ImageData data, CancellationToken cancellationToken) {
        final float hue          = ((NumberParameter)getParameters().get("amount")).getValue().floatValue();
        final float replaceSaturation = ((NumberParameter)getParameters().get("deltaSaturation")).getValue().floatValue();

        final GLRenderer renderer = getContext().getRenderer();

        // Built once; only the uniforms and the bound texture change per call.
        if (glColorizeInstructions == null) {
            glColorizeInstructions = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    // RGBtoHSL is the usual conversion, with H, S and L in 0..1 (getMaxMin packs
                    // max in .r and min in .g), and HSLtoRGB reverses it. main sets H to hue/360,
                    // adds replaceDeltaSaturation/50 to S and clamps S to 0..1, then writes alpha
                    // 1.0. Example: hue 120 and delta 25 turn a pixel with S 0.7 into H 1/3 and S
                    // 1.2, clamped to 1.0. A gray pixel has S 0, so with delta 0 it stays gray,
                    // because HSLtoRGB returns L when S is 0.
                    return "precision highp float;\n" +
                            "\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float hue;\n" +
                            "uniform float replaceDeltaSaturation;\n" +
                            "uniform int invert;\n" +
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
                            "#endif\n" +
                            "    if(invert == 1){\n" +
                            "        color = vec4(1.0-color.rgb,color.a);\n" +
                            "    }\n" +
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

        // Loaded explicitly before the first draw; the isLoaded check keeps later calls from
        // loading it again.
        if (!glColorizeInstructions.isLoaded()) {
            glColorizeInstructions.load();
        }

        // The destination texture is requested at the source's width and height, so the shader
        // output matches the input size.
        final GLTexture source = getRenderer().getSource();
        final GLTexture dest = getRenderer().getDest(source.getWidth(), source.getHeight());

        // All three uniforms are set on every call, so a new amount or deltaSaturation reaches the
        // next draw. invert is fixed at 0, so the shader's inversion branch is never taken from
        // this code.
        glColorizeInstructions.resetTexCoords();
        glColorizeInstructions.quadTextureAtIndex(0).setTexture(source);
        glColorizeInstructions.setUniform("hue", hue, GLUniform.UniformType.f1);
        glColorizeInstructions.setUniform("replaceDeltaSaturation", replaceSaturation, GLUniform.UniformType.f1);
        glColorizeInstructions.setUniform("invert", 0, GLUniform.UniformType.i1);
        // Draws the colorized image into dest; source is only sampled, through slot 0.
        getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(glColorizeInstructions, dest);

        // Bolts continueWith runs whether prepareForEffect succeeded or not, and its result is not
        // read.
        return renderer.prepareForEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) {
                int scales = 0;

                // Only a GLBlendInstruction is configured; for any other active instruction
                // nothing changes and the value stays 0.
                if (renderer.getActiveRenderInstructions() instanceof GLBlendInstruction) {
                    GLBlendInstruction blendInstruction = (GLBlendInstruction)renderer.getActiveRenderInstructions();

                    blendInstruction.resetTexCoords();

                    // fade is looked up by name here and may be missing; then blendFade keeps its
                    // previous value. A fade of 75 gives blendFade 0.75.
                    final NumberParameter fade = (NumberParameter)getParameter("fade");

                    if (fade != null) {
                        blendInstruction.blendFade = fade.getValue().floatValue()/100.0f;
                    }

                    // Both premultiply flags and copySourceAlpha are set on every call, on
                    // whichever blend instruction is active at that moment.
                    blendInstruction.setPremultiplySource(true);
                    blendInstruction.setPremultiplyDest(true);
                    blendInstruction.setCopySourceAlpha(true);

                    scales = 100;
                }

                return scales;
            }
        });
    }

    /**
     * Runs the base reset first, then unloads the shader and clears the field so the next
     * updateRenderInstruction creates and loads a new instruction.
     */
    @Override
    public void resetState() {
        super.resetState();
        if (glColorizeInstructions != null) {
            glColorizeInstructions.unload();
        }
        glColorizeInstructions = null;
    }

    /**
     * Relays a notification from an observed object to this effect's observers, passing the
     * observable rather than data. setChanged comes first, because java.util.Observable sends
     * nothing unless the changed flag is set.
     */
    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers(observable);
    }

    /**
     * No texture is owned here, so there is nothing to release; the shader instruction is handled
     * by resetState. Always returns true.
     */
    @Override
    protected synchronized boolean free() {
        return true;
    }

}
