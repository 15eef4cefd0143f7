/*
 * Adjusts brightness, contrast, saturation, hue, shadows, highlights and temperature of an image
 * on the GPU in two fragment-shader passes. updateRenderInstruction reads the slider parameters,
 * turns them into shader uniforms, lazily builds and loads the two GLEffectInstruction objects
 * held in fields, and then asks the cache for one temporary texture the size of the input. Inside
 * the cache use block the first pass draws the renderer's source into that temporary texture and
 * the second pass draws the temporary texture into the renderer's destination. Once the renderer
 * has been prepared, the active blend instruction is set up to mix the original source with the
 * adjusted result. resetState releases both instructions so that the next update rebuilds them.
 */
package com.renlenex.effects.effect;

import android.graphics.Point;
import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.cache.CacheNode;
import com.renlenex.effects.cache.Node;
import com.renlenex.effects.cache.NodesUseBlock;
import com.renlenex.effects.gles2.GLUniform;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLEffectInstruction;
import com.renlenex.effects.renderer.GLRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Effect implementation of adjust tool looks effect.
 *
 */
public class AdjustToolEffect extends Effect {

    /**
     * Two shader passes that are created on first use in updateRenderInstruction and then reused
     * on later updates; resetState unloads them and sets them to null, which makes the next update
     * build and load fresh instances.
     */
    private GLEffectInstruction brightConSatHueInstruction;
    private GLEffectInstruction shadowHighlightInstruction;

    /**
     * Two-element buffers reused on every render to upload the mT and kT vec2 uniforms; the use
     * block overwrites both before each upload, so their contents only matter during a draw.
     */
    private float mTValue[] = new float[2];
    private float kTValue[] = new float[2];


    /**
     * Constructor called with the EffectsContext the effect belongs to.
     *
     * @param context An EffectsContext object.
     */
    AdjustToolEffect(EffectsContext context) {
        super(context);
    }

    /**
     * Constructor used to restore the effect from a Parcel.
     *
     * @param in Parcel containing the data.
     */
    protected AdjustToolEffect(Parcel in) {
        super(in);
    }


    @Override
    public Task<ImageData> applyAsync(ImageData input, ImageData output, Map<String, Parameter<?>> params, CancellationToken cancellationToken) {
        return null;
    }


    /**
     * No RenderScript path exists here; rendering goes through the GL instructions built in
     * updateRenderInstruction, matching the GL implementation type reported below.
     */
    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    public ImplementationType activeImplementation() {
        return ImplementationType.GL;
    }


    /**
     * Builds the uniforms and the two-pass render, and returns a task that yields 100 when a blend
     * instruction was configured to show the result, or 0 when the renderer's active instruction
     * is not a blend.
     */
    @Override
    public Task<Number> updateRenderInstruction(ImageData input, final CancellationToken cancellationToken) {
        // Each lookup is cast straight to NumberParameter and used without a check, so every one
        // of these parameter names must be registered on the effect with a numeric value and
        // bounds.
        NumberParameter brightnessPar = (NumberParameter) getParameters().get("brightness");
        // The mapped brightness becomes the exponent in the shader's 1 - (1 - v)^b per channel:
        // with b = 1 a channel is unchanged, with b = 2 a value of 0.5 becomes 1 - 0.25 = 0.75
        // (brighter), and with b = 0.5 it becomes 1 - 0.707 = 0.293 (darker).
        float brightness = valueInNewRange(brightnessPar.getValue().floatValue(),
                brightnessPar.getMinValue().floatValue(),
                brightnessPar.getMaxValue().floatValue(),
                0.0f,
                0.2f,
                4.7f,
                1.0f);

        NumberParameter contrastPar = (NumberParameter) getParameters().get("contrast");
        // The mapped contrast sets the slope tan((c + 1) * pi/4) around mid-grey 0.5: c = 0 gives
        // slope 1 (no change), while c = 0.245 gives about 1.48, so a channel of 0.7 becomes 0.2 *
        // 1.48 + 0.5 ≈ 0.80 before clamping to [0, 1].
        float contrast = valueInNewRange(contrastPar.getValue().floatValue(),
                contrastPar.getMinValue().floatValue(),
                contrastPar.getMaxValue().floatValue(),
                0.0f,
                -0.175f,
                0.245f,
                0.0f);

        NumberParameter huePar = (NumberParameter) getParameters().get("hue");
        // Hue is used unmapped, as degrees added to the HSL hue in the shader, which wraps the
        // result back into range by a single add or subtract of 360.
        float hue = huePar.getValue().floatValue();

        NumberParameter saturationPar = (NumberParameter) getParameters().get("saturation");
        // The mapped saturation multiplies the HSL saturation, and the product is clamped to [0,
        // 1]: 1 leaves colours as they are, 0 turns them grey, and values above 1 strengthen
        // colour until the clamp.
        float saturation = valueInNewRange(saturationPar.getValue().floatValue(),
                saturationPar.getMinValue().floatValue(),
                saturationPar.getMaxValue().floatValue(),
                0.0f,
                0.0f,
                1.5f,
                1.0f);

        NumberParameter shadowPar = (NumberParameter) getParameters().get("shadows");
        // Shadows and highlights are mapped first and only afterwards split below into a sign and
        // an exponent, because the shader needs a magnitude and a direction separately.
        float shadows = valueInNewRange(shadowPar.getValue().floatValue(),
                shadowPar.getMinValue().floatValue(),
                shadowPar.getMaxValue().floatValue(),
                0.0f, -100.0f, 62.5f, 0.0f);

        NumberParameter highlightPar = (NumberParameter) getParameters().get("highlights");
        float highlight = valueInNewRange(highlightPar.getValue().floatValue(),
                highlightPar.getMinValue().floatValue(),
                highlightPar.getMaxValue().floatValue(),
                0.0f, -75.0f, 125.0f, 0.0f);

        NumberParameter temperaturePar = (NumberParameter) getParameters().get("temperature");
        // The mapped temperature is divided by 200 so it becomes a blend fraction: a mapped value
        // of 25 gives 0.125, meaning the shader moves its Cb − Cr difference 12.5% of the way
        // toward the target set by mTe.
        float temperature = valueInNewRange(temperaturePar.getValue().floatValue(),
                temperaturePar.getMinValue().floatValue(),
                temperaturePar.getMaxValue().floatValue(),
                0.0f, -25.0f, 25.0f, 0.0f) / 200.0f;
        // Always 0; it is uploaded as kT.x, so the shader leaves the Cb + Cr component untouched
        // and only the Cb − Cr component is pulled toward its target.
        float temperatureExtra = Math.abs(0.0f);
        // A positive temperature gives a target of -1 and zero or a negative one gives +1; the
        // magnitude alone then serves as the blend fraction, so the sign of the slider only
        // chooses the direction.
        float mTe = temperature > 0 ? -1 : 1;
        temperature = Math.abs(temperature);


        // Maps the magnitude to the shader exponent 1 + |h| * 2 / 100, so 50 gives 2. At 0 the
        // sign comes out -1, but the exponent is 1, so x - x^1 = 0 and the shader adds nothing.
        float highlightAmountSign = highlight > 0 ? 1 : -1;
        float highlightAmount = 1 + (Math.abs(highlight) * 2) / 100;

        // Same mapping for shadows: -50 gives sign -1 and exponent 2. With x = 1 - luma = 0.75,
        // the shader computes (0.75 - 0.5625) * 0.5625 ≈ 0.105 and subtracts that from each
        // channel.
        float shadowAmountSign = shadows > 0 ? 1 : -1;
        float shadowAmount = 1 + (Math.abs(shadows) * 2) / 100;

        // Final copies let the anonymous use block and continuation below capture these values.
        final float shadowAmountSignFinal = shadowAmountSign;
        final float highLightAmountSignFinal = highlightAmountSign;
        final float mTeFinal = mTe;
        final GLRenderer renderer = getContext().getRenderer();
        // Built only when the field is null, so the shader source is supplied once per instruction
        // lifetime rather than on every update.
        if (brightConSatHueInstruction == null) {
            // Anonymous subclass whose only role is to supply the fragment shader for the
            // brightness, contrast, saturation and hue pass, using the renderer's executor.
            brightConSatHueInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    // The shader applies its steps in a fixed order, clamping after each one:
                    // brightness per channel, contrast per channel, then conversion to HSL (hue in
                    // degrees, saturation and lightness in 0..1), scaling of saturation, shifting
                    // of hue, and conversion back to RGB. Alpha passes through unchanged. When IOS
                    // is defined, channels are reordered with .gbar on read and restored with
                    // .argb on write; otherwise they are sampled as stored.
                    return
                            "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "// Effect input parameters\n" +
                            "uniform float brightness;\n" +
                            "uniform float contrast;\n" +
                            "uniform float saturation;\n" +
                            "uniform float hue;\n" +
                            "\n" +
                            "\n" +
                            "float correctBrightness(float value,float brightness)\n" +
                            "{\n" +
                            "    \n" +
                            "    value = 1.0 - value;\n" +
                            "    value = pow(value,brightness);\n" +
                            "    value = 1.0 - value;\n" +
                            "    return value;\n" +
                            "}\n" +
                            "float contrastGimp(float value,float contrast)\n" +
                            "{\n" +
                            "    \n" +
                            "    float pi_4 = 0.7854;\n" +
                            "    float slant = tan (((contrast + 1.0) * pi_4));\n" +
                            "    value = (value - 0.5) * slant + 0.5;\n" +
                            "    return value;\n" +
                            "}\n" +
                            "vec3 rabidRGBToHSL(vec3 rgb)\n" +
                            "{\n" +
                            "    float r = rgb.r;\n" +
                            "    \n" +
                            "    float g = rgb.g;\n" +
                            "    \n" +
                            "    float b = rgb.b;\n" +
                            "    \n" +
                            "    float H = 0.0;\n" +
                            "    float S = 0.0;\n" +
                            "    float L = 0.0;\n" +
                            "    \n" +
                            "    float cMax = max(max(r,g),b);\n" +
                            "    float cMin = min(min(r,g),b);\n" +
                            "    float delta = cMax - cMin;\n" +
                            "    if(delta == 0.0){\n" +
                            "        H = 0.0;\n" +
                            "    }else\n" +
                            "        if(cMax == r){\n" +
                            "            H = mod((g - b)/delta,6.0)*60.0;\n" +
                            "        } else if(cMax == g) {\n" +
                            "            H = ((b - r)/delta + 2.0)*60.0;\n" +
                            "        } else {\n" +
                            "            H = ((r - g)/delta + 4.0)*60.0;\n" +
                            "        }\n" +
                            "    \n" +
                            "    L = (cMax + cMin)/2.0;\n" +
                            "    \n" +
                            "    if(delta == 0.0){\n" +
                            "        S = 0.0;\n" +
                            "    } else {\n" +
                            "        S = delta/(1.0 - abs((2.0*L - 1.0)));\n" +
                            "    }\n" +
                            "    if(H < 0.0){\n" +
                            "        H += 360.0;\n" +
                            "    }else if(H > 360.0){\n" +
                            "        H -= 360.0;\n" +
                            "    }\n" +
                            "    vec3 hsl = vec3(H,S,L);\n" +
                            "    return hsl;\n" +
                            "}\n" +
                            "vec3 rabidHSLToRGB(vec3 hsl)\n" +
                            "{\n" +
                            "    float H = hsl.x;\n" +
                            "    \n" +
                            "    float S = hsl.y;\n" +
                            "    \n" +
                            "    float L = hsl.z;\n" +
                            "    \n" +
                            "    float C = (1.0 - abs((2.0*L - 1.0))) * S;\n" +
                            "    float X = C * (1.0 - abs( (mod((H / 60.0),2.0) - 1.0)));\n" +
                            "    float m = L - C/2.0;\n" +
                            "    \n" +
                            "    vec3 rgb = vec3(0.0,0.0,0.0);\n" +
                            "    \n" +
                            "    if(H >= 0.0 && H <= 60.0){\n" +
                            "        rgb = vec3(C,X,0.0);\n" +
                            "    } else if(H >= 60.0 && H <= 120.0){\n" +
                            "        rgb = vec3(X,C,0.0);\n" +
                            "    } else if(H >= 120.0 && H <= 180.0){\n" +
                            "        rgb = vec3(0.0,C,X);\n" +
                            "    } else if(H >= 180.0 && H <= 240.0){\n" +
                            "        rgb = vec3(0.0,X,C);\n" +
                            "    } else if(H >= 240.0 && H <= 300.0){\n" +
                            "        rgb = vec3(X,0.0,C);\n" +
                            "    } else if(H >= 300.0 && H <= 360.0){\n" +
                            "        rgb = vec3(C,0.0,X);\n" +
                            "    }\n" +
                            "    \n" +
                            "    rgb.r += m;\n" +
                            "    rgb.g += m;\n" +
                            "    rgb.b += m;\n" +
                            "    \n" +
                            "    return rgb;\n" +
                            "}\n" +
                            "vec3 contrastGimpRGB(vec3 rgb,float contrast)\n" +
                            "{\n" +
                            "    \n" +
                            "    rgb.r = contrastGimp(rgb.r,contrast);\n" +
                            "    rgb.g = contrastGimp(rgb.g,contrast);\n" +
                            "    rgb.b = contrastGimp(rgb.b,contrast);\n" +
                            "    rgb = clamp(rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return rgb;\n" +
                            "}\n" +
                            "\n" +
                            "void main() {\n" +
                            "#ifdef IOS\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#endif\n" +
                            "    \n" +
                            "    //brightness\n" +
                            "    textureColor.r = correctBrightness(textureColor.r,brightness);\n" +
                            "    textureColor.g = correctBrightness(textureColor.g,brightness);\n" +
                            "    textureColor.b = correctBrightness(textureColor.b,brightness);\n" +
                            "    textureColor.rgb = clamp(textureColor.rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    \n" +
                            "    //contrast\n" +
                            "    textureColor.rgb = contrastGimpRGB(textureColor.rgb,contrast);\n" +
                            "    \n" +
                            "    //saturation and hue\n" +
                            "    vec3 hsl = rabidRGBToHSL(textureColor.rgb);\n" +
                            "    //saturation\n" +
                            "    hsl.y = hsl.y*saturation;\n" +
                            "    hsl.y = clamp(hsl.y,0.0,1.0);\n" +
                            "    //hue\n" +
                            "    hsl.x += hue;\n" +
                            "    if(hsl.x < 0.0){\n" +
                            "        hsl.x += 360.0;\n" +
                            "    } else if(hsl.x > 360.0){\n" +
                            "        hsl.x -= 360.0;\n" +
                            "    }\n" +
                            "    \n" +
                            "    textureColor.rgb = rabidHSLToRGB(hsl);\n" +
                            "    textureColor.rgb = clamp(textureColor.rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = textureColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = textureColor;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Second pass, also created only when the field is null; it reads the first pass's output.
        if (shadowHighlightInstruction == null) {
            // Anonymous subclass supplying the shadows, highlights and temperature fragment
            // shader, again on the renderer's executor.
            shadowHighlightInstruction = new GLEffectInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentShader() {
                    // The shader works on Rec. 601 luma. Shadows use x = 1 - luma and highlights
                    // use x = luma, and each adds sign * (x - x^amount) * x^2 to all three
                    // channels, so the change fades out toward the opposite end of the tone range.
                    // Temperature converts to YCbCr, blends the Cb − Cr difference toward mT by
                    // the fraction kT, rebuilds Cb and Cr, clamps them to ±0.5 and converts back
                    // to RGB clamped to [0, 1].
                    return "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "//Effect constants\n" +
                            "const highp mat3 rgb2ycc = mat3(\n" +
                            "                                0.299, 0.587, 0.114,\n" +
                            "                                0.5, -0.418688, -0.081312,\n" +
                            "                                -0.168736, -0.331264, 0.5\n" +
                            "                                );\n" +
                            "const highp mat3 ycc2rgb = mat3(\n" +
                            "                                1.0, 1.402, 0.0,\n" +
                            "                                1.0, -0.71414, -0.34414,\n" +
                            "                                1.0, 0.0, 1.772\n" +
                            "                                );\n" +
                            "\n" +
                            "// Effect input parameters\n" +
                            "\n" +
                            "uniform  float shadowAmount;\n" +
                            "uniform  float shadowAmountSign;\n" +
                            "\n" +
                            "uniform  float highlightAmount;\n" +
                            "uniform  float highlightAmountSign;\n" +
                            "\n" +
                            "uniform highp vec2 mT;\n" +
                            "uniform highp vec2 kT;\n" +
                            "\n" +
                            "vec3 applyShadows(vec3 color)\n" +
                            "{\n" +
                            "    float luma = color.r*0.299 + color.g*0.587 + color.b*0.114;\n" +
                            "    luma = clamp(luma,0.0,1.0);\n" +
                            "    float x = 1.0 - luma;\n" +
                            "    float y = (x - pow(x, shadowAmount)) * (x * x);\n" +
                            "    float delta = shadowAmountSign*y;\n" +
                            "    color.r = color.r + delta;\n" +
                            "    color.g = color.g + delta;\n" +
                            "    color.b = color.b + delta;\n" +
                            "    color = clamp(color,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return color;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 applyHighlights(vec3 color)\n" +
                            "{\n" +
                            "    \n" +
                            "    float luma = color.r*0.299 + color.g*0.587 + color.b*0.114;\n" +
                            "    float x = clamp(luma,0.0,1.0);\n" +
                            "    float y = (x - pow(x, highlightAmount)) * (x * x);\n" +
                            "    float delta = highlightAmountSign*y;\n" +
                            "    color.r = color.r + delta;\n" +
                            "    color.g = color.g + delta;\n" +
                            "    color.b = color.b + delta;\n" +
                            "    color = clamp(color,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return color;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 applyTintTempEffect(vec3 src)\n" +
                            "{\n" +
                            "    vec3 ycc = src * rgb2ycc;\n" +
                            "    vec2 tt = vec2(ycc.b + ycc.g, ycc.b - ycc.g);\n" +
                            "    tt += (mT - tt) * kT;\n" +
                            "    ycc.b = (tt.r + tt.g) * 0.5;\n" +
                            "    ycc.g = tt.r - ycc.b;\n" +
                            "    ycc.gb = clamp(ycc.gb, -0.5, 0.5);\n" +
                            "    vec3 result =  ycc * ycc2rgb;\n" +
                            "    result = clamp(result,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return result;\n" +
                            "}\n" +
                            "\n" +
                            "void main()\n" +
                            "{\n" +
                            "#ifdef IOS\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#endif\n" +
                            "    //shadows\n" +
                            "    textureColor.rgb = applyShadows(textureColor.rgb);\n" +
                            "    \n" +
                            "    //highlights\n" +
                            "    textureColor.rgb = applyHighlights(textureColor.rgb);\n" +
                            "    \n" +
                            "    //temp\n" +
                            "    textureColor.rgb = applyTintTempEffect(textureColor.rgb);\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = textureColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = textureColor;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Loads each instruction only when it reports not being loaded, so repeated updates reuse
        // the loaded program; instances newly created after resetState get loaded here.
        if (!brightConSatHueInstruction.isLoaded()) {
            brightConSatHueInstruction.load();
        }
        if (!shadowHighlightInstruction.isLoaded()) {
            shadowHighlightInstruction.load();
        }
        // Final copies of the derived shader inputs for capture by the use block; kTi carries the
        // temperature fraction and mTi the constant 0.
        final float shadowValue = shadowAmount;
        final float highlightValue = highlightAmount;
        final float mTi = temperatureExtra;
        final float kTi = temperature;

        // Create node for effect.
        final CacheNode tempNode = CacheNode.nodeForGLTexture(new Point(input.getWidth(), input.getHeight()), getContext().getObjectCache(), "temp", renderer.getExecutor());

        // Block that renders both passes through the temp texture and sets up the blend instruction.
        final NodesUseBlock<GLTexture, Number> useBlock = new NodesUseBlock<GLTexture, Number>() {

            // Runs once the cache hands over the temporary texture. It draws both passes, then
            // waits for the renderer to prepare this effect before it configures blending.
            @Override
            public Task<Number> useBlock(List<GLTexture> cacheElements, CancellationToken cancellationToken) {
                // The destination is requested at the source's size. The temporary texture is the
                // first and only element, because the node list holds just tempNode.
                GLTexture source = getRenderer().getSource();
                GLTexture dest = getRenderer().getDest(source.getWidth(), source.getHeight());
                GLTexture temp = cacheElements.get(0);

                //apply Bright Con Sat Hue
                brightConSatHueInstruction.resetTexCoords();
                // Both instructions have their texture coordinates reset before textures and
                // uniforms are bound, so each draw starts from default coordinates.
                shadowHighlightInstruction.resetTexCoords();

                // Pass one reads the renderer source and receives the four colour uniforms
                // computed above.
                brightConSatHueInstruction.quadTextureAtIndex(0).setTexture(source);
                brightConSatHueInstruction.setUniform("brightness", brightness, GLUniform.UniformType.f1);
                brightConSatHueInstruction.setUniform("contrast", contrast, GLUniform.UniformType.f1);
                brightConSatHueInstruction.setUniform("saturation", saturation, GLUniform.UniformType.f1);
                brightConSatHueInstruction.setUniform("hue", hue, GLUniform.UniformType.f1);

                // Pass one must finish writing the temporary texture before pass two binds it as
                // input; reversing these steps would feed pass two stale contents.
                getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(brightConSatHueInstruction, temp);

                // Pass two reads the temporary texture and receives the shadow and highlight
                // exponents and signs.
                shadowHighlightInstruction.quadTextureAtIndex(0).setTexture(temp);
                shadowHighlightInstruction.setUniform("shadowAmount", shadowValue, GLUniform.UniformType.f1);
                shadowHighlightInstruction.setUniform("shadowAmountSign", shadowAmountSignFinal, GLUniform.UniformType.f1);
                shadowHighlightInstruction.setUniform("highlightAmount", highlightValue, GLUniform.UniformType.f1);
                shadowHighlightInstruction.setUniform("highlightAmountSign", highLightAmountSignFinal, GLUniform.UniformType.f1);

                // mT = (1, mTe) and kT = (0, |temperature|): with a temperature of 0.125 and mTe =
                // -1, Cb + Cr is untouched and Cb − Cr moves 12.5% of the way toward -1.
                mTValue[0] = 1;
                mTValue[1] = mTeFinal;

                kTValue[0] = mTi;
                kTValue[1] = kTi;

                shadowHighlightInstruction.setUniform("mT", mTValue, GLUniform.UniformType.fv2);
                shadowHighlightInstruction.setUniform("kT", kTValue, GLUniform.UniformType.fv2);
                // The final adjusted image is written to the renderer's destination texture.
                getRenderer().getInstructionRenderer().drawInstructionOnGLTexture(shadowHighlightInstruction, dest);

                // After the renderer has been prepared for this effect, the continuation inspects
                // whatever render instruction is then active.
                return renderer.prepareForEffect(AdjustToolEffect.this).continueWith(new Continuation<Object, Number>() {

                    @Override
                    public Number then(Task<Object> t) {

                        // Stays 0 unless a blend instruction is found, so the task result reports
                        // whether output was set up for display.
                        int didDraw = 0;

                        // Only a GLBlendInstruction gets configured; for any other active
                        // instruction the continuation returns 0 and changes nothing.
                        if (renderer.getActiveRenderInstructions() instanceof GLBlendInstruction) {

                            GLBlendInstruction blendInstruction =
                                    (GLBlendInstruction) renderer.getActiveRenderInstructions();

                            blendInstruction.resetTexCoords();

                            // Fade is optional and given as a percentage: 40 becomes a blend fade
                            // of 0.4. When the parameter is absent, blendFade keeps its current
                            // value.
                            NumberParameter fadeParam = (NumberParameter) getParameter("fade");
                            if (fadeParam != null) {
                                blendInstruction.blendFade = fadeParam.getValue().floatValue() / 100.0f;
                            }
                            // Both inputs are treated as premultiplied, and the source's alpha is
                            // copied through.
                            blendInstruction.setPremultiplySource(true);
                            blendInstruction.setPremultiplyDest(true);
                            blendInstruction.setCopySourceAlpha(true);

                            // Slot 0 holds the untouched original and slot 1 the adjusted result,
                            // so the blend mixes the original image with this effect's output.
                            blendInstruction.quadTextureAtIndex(0).setTexture(source);
                            blendInstruction.quadTextureAtIndex(1).setTexture(dest);

                            didDraw = 100;
                        }

                        return didDraw;
                    }
                });
            }
        };

        // An anonymous ArrayList with an instance initializer that holds the single
        // temporary-texture node; useNodes supplies its textures to the use block in the same
        // order.
        List<Node<?>> nodesToObtain = new ArrayList<Node<?>>() {
            {
                add(tempNode);
            }
        };

        // Obtains the temp texture from the cache and runs the use block on it.
        return CacheNode.useNodes(nodesToObtain, useBlock, cancellationToken);
    }

    /**
     * Unloads each instruction unless it is already disposed, then clears both fields, so that the
     * next updateRenderInstruction creates and loads new shader instructions.
     */
    @Override
    public void resetState() {
        super.resetState();
        if (shadowHighlightInstruction != null) {
            if (!shadowHighlightInstruction.isDisposed()) {
                shadowHighlightInstruction.unload();
            }
        }
        shadowHighlightInstruction = null;
        if (brightConSatHueInstruction != null) {
            if (!brightConSatHueInstruction.isDisposed()) {
                brightConSatHueInstruction.unload();
            }
        }
        brightConSatHueInstruction = null;
    }

    /**
     * Reports success without releasing anything here; the shader instructions are released in
     * resetState.
     */
    @Override
    protected synchronized boolean free() {
        return true;
    }

    /**
     * Re-broadcasts any change from an observed object to this effect's own observers, passing
     * that observable along as the argument.
     */
    @Override
    public void update(Observable observable, Object o) {
        setChanged();
        notifyObservers(observable);
    }
}
