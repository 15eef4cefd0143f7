/*
 * Rotates image hue by the "amount" parameter, in degrees, along one of two paths. applyAsync runs
 * native buffer routines on the context's effect executor: it shifts hue from source into dest,
 * then blends dest against the source using "blendmode" and "fade". updateRenderInstruction
 * instead draws a lazily built GLSL program from the renderer's source texture into a same-sized
 * destination texture. It then configures whatever blend instruction the renderer makes active.
 * The GL program stays in a field until resetState unloads it.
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

public class HueEffect extends Effect {
    /**
     * Built on the first updateRenderInstruction call and reused afterwards; resetState unloads it
     * and sets it back to null, so the next call rebuilds it.
     */
    private GLEffectInstruction hueInstruction;

    public HueEffect(EffectsContext context) {
        super(context);
    }

    protected HueEffect(Parcel in) {
        super(in);
    }

    @Override
    public Task<ImageData> applyAsync(final ImageData source,
                                               final ImageData dest,
                                               final Map<String, Parameter<?>> parameters,
                                               final CancellationToken cancellationToken) {

        // A token that is already cancelled yields a cancelled task before any buffer is touched
        // or any native task id is created.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Transaction identifier for native task: obtained when the work starts, interrupted by a
        // cancel, and released once when the work ends.
        final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(cancellationToken);

        return Task.call(new Callable<ImageData>() {
            @Override
            public ImageData call() {
                // The id is taken inside the callable, so it is only obtained once the executor
                // runs the work. Both native calls below receive the same id.
                final int taskId = taskIdProvider.start();
                // "fade" and "amount" are cast without a null check, so both must be in the map. A
                // missing one throws inside the callable, and Bolts turns that into a faulted
                // task.
                int fade = ((NumberParameter)parameters.get("fade")).getValue().intValue();

                Parameter parameter = parameters.get("blendmode");
                // Without a "blendmode" entry the blend uses mode index 0.
                int blendMode = 0;
                if (parameter != null) {
                    EnumParameter enumParameter = (EnumParameter) parameter;
                    blendMode = enumParameter.getIndex();
                }

                NumberParameter degree = (NumberParameter) parameters.get("amount");
                float degreeValue = degree.getValue().floatValue();

                // Apply effect
                EffectsWrapper.hue4buf(source.getByteBuffer(), dest.getByteBuffer(),
                        source.getWidth(), source.getHeight(),
                        degreeValue,
                        true, taskId);

                // Must run after the hue shift because it reads dest as an input and writes the
                // blended result back into the same dest buffer. Source is still the untouched
                // original for the mix.
                EffectsWrapper.blending(source.getByteBuffer(), dest.getByteBuffer(), null,
                        dest.getByteBuffer(),
                        source.getWidth(), source.getHeight(), true, true, true, blendMode, fade, true, taskId);
                // Release transaction identifier for native task.
                taskIdProvider.stop();
                return dest;
            }
        }, getContext().getEffectExecutor(), cancellationToken);
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    public Task<Number> updateRenderInstruction(final ImageData sourceData, final CancellationToken cancellationToken) {
        // Reads "amount" from this effect's own parameters rather than from a passed map, so the
        // GL path follows the effect's current state.
        NumberParameter degree = (NumberParameter) getParameters().get("amount");
        float degreeValue = degree.getValue().floatValue();

        final GLRenderer renderer = getContext().getRenderer();

        if (hueInstruction == null) {
            hueInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    return "precision highp float;\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform mediump float hueAdjust;\n" +
                            "\n" +
                            "const highp vec4 kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);\n" +
                            "const highp vec4 kRGBToI = vec4 (0.595716, -0.274453, -0.321263, 0.0);\n" +
                            "const highp vec4 kRGBToQ = vec4 (0.211456, -0.522591, 0.31135, 0.0);\n" +
                            "\n" +
                            "const highp vec4 kYIQToR = vec4 (1.0, 0.9563, 0.6210, 0.0);\n" +
                            "const highp vec4 kYIQToG = vec4 (1.0, -0.2721, -0.6474, 0.0);\n" +
                            "const highp vec4 kYIQToB = vec4 (1.0, -1.1070, 1.7046, 0.0);\n" +
                            "\n" +
                            "void main ()\n" +
                            "{\n" +
                            "#ifdef IOS\n" +
                            "\thighp vec4 color = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "\t\n" +
                            "\thighp float YPrime = dot (color, kRGBToYPrime);\n" +
                            "\thighp float I = dot (color, kRGBToI);\n" +
                            "\thighp float Q = dot (color, kRGBToQ);\n" +
                            "\t\n" +
                            "\thighp float hue = atan (Q, I);\n" +
                            "\thighp float chroma = sqrt (I * I + Q * Q);\n" +
                            "\t\n" +
                            "\thue += (-hueAdjust * 3.1415926536/180.0); //why negative rotation?\n" +
                            "\t\n" +
                            "\tQ = chroma * sin (hue);\n" +
                            "\tI = chroma * cos (hue);\n" +
                            "\t\n" +
                            "\thighp vec4 yIQ = vec4 (YPrime, I, Q, 0.0);\n" +
                            "\tcolor.r = dot (yIQ, kYIQToR);\n" +
                            "\tcolor.g = dot (yIQ, kYIQToG);\n" +
                            "\tcolor.b = dot (yIQ, kYIQToB);\n" +
                            "#ifdef IOS\n" +
                            "\tgl_FragColor = color.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = color.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }
        if (!hueInstruction.isLoaded()) {
            hueInstruction.load();
        }

        // Get source and dest textures
        final GLTexture sourceTexture = getRenderer().getSource();
        // The destination is requested at the source texture's size, so each source pixel maps to
        // one output pixel.
        final GLTexture destTexture = getRenderer().getDest(sourceTexture.getWidth(), sourceTexture.getHeight());

        hueInstruction.resetTexCoords();

        hueInstruction.quadTextureAtIndex(0).setTexture(sourceTexture);
        // The uniform name must match the declaration in the shader string; the degree value is
        // passed in as a single float.
        hueInstruction.setUniform("hueAdjust", degreeValue, GLUniform.UniformType.f1);

        getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(hueInstruction, destTexture);

        // The hue shift is already drawn into destTexture; the continuation only tunes the
        // renderer's active blend step. continueWith runs it whatever the outcome of the
        // preparation task, and the task itself is not inspected.
        return renderer.prepareForEffect(this)
                .continueWith(new Continuation<Object, Number>() {
                    @Override
                    public Number then(Task<Object> task) {
                        // If the active instruction is not a blend instruction, nothing is
                        // configured and 0 is returned. 100 is returned only after configuration.
                        if (!(renderer.getActiveRenderInstructions() instanceof GLBlendInstruction)) {
                            return 0;
                        }

                        GLBlendInstruction blendInstruction = (GLBlendInstruction)renderer.getActiveRenderInstructions();

                        blendInstruction.resetTexCoords();

                        NumberParameter fadeNumberParameter = (NumberParameter) getParameter("fade");
                        if (fadeNumberParameter != null) {
                            float fade = fadeNumberParameter.getValue().floatValue();
                            // The percentage becomes a 0..1 fraction, so fade 40 gives 0.4. With
                            // no "fade" parameter, the previous blendFade is kept.
                            blendInstruction.blendFade = fade / 100.0f;
                        }
                        blendInstruction.setCopySourceAlpha(true);
                        blendInstruction.setPremultiplyDest(true);
                        blendInstruction.setPremultiplySource(true);

                        return 100;
                    }
                });
    }

    @Override
    public void resetState() {
        super.resetState();

        // Unloads the GL program before dropping the reference; the check skips the unload when
        // nothing was ever built.
        if (hueInstruction != null) {
            hueInstruction.unload();
        }
        hueInstruction = null;
    }

    @Override
    public void update(Observable observable, Object o) {
        // java.util.Observable ignores notifyObservers unless the changed flag is set first. The
        // observable that changed is passed on as the argument.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    protected synchronized boolean free() {
        // Reports success without releasing anything; the GL program is released in resetState.
        return true;
    }
}
