/*
 * Sets up a three-texture quad pass whose fragment shader composites a source texture (0) with a
 * destination texture (1) and masks the result by the alpha of texture 2. Choices that change the
 * shader text (blend mode, ARGB channel order, premultiplication, alpha copying) become
 * preprocessor macros in getUserDefinedMacroses, and each of their setters raises reloadProgram
 * only when the value actually changes. blendFade and showOriginal change no macro: they only
 * decide the uBlendFade uniform written in bindData.
 */
package com.renlenex.effects.renderer;

import android.opengl.GLES20;

import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.utils.BlendMode;

import java.util.Map;

public class GLBlendInstruction extends GLQuadInstruction {

    /**
     * Sent as uBlendFade on each bind, where fadeColor = mix(src, dst, 1.0 - uBlendFade) becomes
     * the blend's destination; 1.0 gives pure source, 0.0 pure destination, and 0.25 gives 0.75 of
     * the destination plus 0.25 of the source.
     */
    public float blendFade;

    /**
     * Its ordinal is the BLEND_MODE macro; an ordinal outside 1 to 23 matches no #if branch in the
     * shader, so the blended result stays equal to fadeColor.
     */
    private BlendMode blendMode = BlendMode.NORMAL;
    /**
     * When true, bindData writes 1.0 instead of blendFade, without rebuilding the program.
     */
    private boolean showOriginal = false;

    public GLBlendInstruction(GLView.GLExecutor executor) {
        super(executor);
        this.glBlendEnabled = true;
        sourceInARGB = false;
        destInARGB = false;
    }

    @Override
    protected int getQuadTextureCount() {
        // Index 0 is the source, 1 the destination and 2 the mask set through setMaskTexture; the
        // shader sizes its sampler and coordinate arrays by QUAD_TEXTURE_COUNT.
        return 3;
    }

    /**
     * When set, the shader reads the texel with the .gbar swizzle, so a value stored as a, r, g, b
     * in the rgba slots comes out as r, g, b, a.
     */
    private boolean sourceInARGB;
    private boolean destInARGB;
    /**
     * The premultiply flags multiply rgb by alpha after the read, because every blend formula in
     * the shader works on premultiplied colour (Sca, Dca).
     */
    private boolean premultiplySource = true;
    private boolean premultiplyDest = true;
    /**
     * Overwrites the destination alpha with the source alpha before the destination is
     * premultiplied, so the destination texture's own alpha is not used.
     */
    private boolean copySourceAlpha = true;

    @Override
    public Map<String,String> getUserDefinedMacroses() {
        Map<String,String> result = super.getUserDefinedMacroses();
        // The shader tests this with #if BLEND_MODE == n; the other keys are only added when their
        // flag is true, because the shader checks them with #ifdef and any defined value would
        // switch them on.
        result.put("BLEND_MODE", blendMode.ordinal() + "\n");
        if (sourceInARGB) {
            result.put("SOURCE_IN_ARGB","1");
        }
        if (premultiplySource) {
            result.put("PREMULTIPLY_SOURCE", "1");
        }
        if (destInARGB) {
            result.put("DEST_IN_ARGB","1");
        }
        if (premultiplyDest) {
            result.put("PREMULTIPLY_DEST", "1");
        }
        if (copySourceAlpha) {
            result.put("COPY_SOURCE_ALPHA","1");
        }
        return result;
    }

    @Override
    public void bindData() {
        super.bindData();
        // The location is looked up on every bind; if the linked program lacks uBlendFade it is
        // -1, and GLES ignores glUniform1f at location -1.
        int fadeLocation = GLES20.glGetUniformLocation(program,"uBlendFade");
        // A fade of 1.0 makes fadeColor equal to the source, so the destination texture adds
        // nothing to the blend.
        if (showOriginal) {
            GLES20.glUniform1f(fadeLocation, 1.0f);
        } else {
            GLES20.glUniform1f(fadeLocation, blendFade);
        }
    }

    /**
     * Like the other flag setters, it raises reloadProgram only on a real change, so repeating the
     * current value leaves the program as it is.
     */
    public void setSourceInARGB(boolean sourceInARGB) {
        if (sourceInARGB != this.sourceInARGB) {
            this.sourceInARGB = sourceInARGB;
            reloadProgram = true;
        }
    }

    public void setDestInARGB(boolean destInARGB) {
        if (destInARGB != this.destInARGB) {
            this.destInARGB = destInARGB;
            reloadProgram = true;
        }
    }

    public void setPremultiplySource(boolean premultiplySource) {
        if (premultiplySource != this.premultiplySource) {
            this.premultiplySource = premultiplySource;
            reloadProgram = true;
        }
    }

    public void setPremultiplyDest(boolean premultiplyDest) {
        if (premultiplyDest != this.premultiplyDest) {
            this.premultiplyDest = premultiplyDest;
            reloadProgram = true;
        }
    }

    public void setCopySourceAlpha(boolean copySourceAlpha) {
        if (copySourceAlpha != this.copySourceAlpha) {
            this.copySourceAlpha = copySourceAlpha;
            reloadProgram = true;
        }
    }

    /**
     * Only the uniform value changes, so no reloadProgram is needed here.
     */
    @Override
    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        // equals is called on the argument, so passing null throws a NullPointerException.
        if (!blendMode.equals(this.blendMode)) {
            this.blendMode = blendMode;
            this.reloadProgram = true;
        }
    }

    @Override
    public void setMaskTexture(GLTexture texture) {
        // The shader reads only the alpha of this texture and outputs mix(src, blended, mask):
        // alpha 0 keeps the source, 1 gives the full blend, 0.5 an even mix.
        quadTextureAtIndex(2).setTexture(texture);
    }

    /**
     * Each BLEND_MODE branch overwrites Rca and Ra with a premultiplied compositing formula, where
     * Sca and Sa come from the source and Dca and Da from fadeColor; where there is a division, a
     * max(..., 0.001) floor keeps a zero denominator from dividing by zero.
     */
    @Override
    protected String getFragmentShader() {
        // Worked Multiply case (mode 1): Sca = 0.5, Sa = 1, Dca = 0.4, Da = 1 gives Rca = 0.5 *
        // 0.4 + 0.5 * 0 + 0.4 * 0 = 0.2 and Ra = 1 + 1 - 1 = 1; the masked mix then blends between
        // the premultiplied source and this result.
        return "uniform mediump sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                "uniform mediump float uBlendFade;\n" +
                "void main(void) {\n" +
                "#ifdef SOURCE_IN_ARGB\n" +
                "    mediump vec4 src = texture2D(uTextures[0],vTextCoords[0]).gbar;\n" +
                "#else\n" +
                "    mediump vec4 src = texture2D(uTextures[0],vTextCoords[0]);\n" +
                "#endif\n" +
                "#ifdef PREMULTIPLY_SOURCE\n" +
                "    src.rgb *= src.a;\n" +
                "#endif\n" +
                "#ifdef DEST_IN_ARGB\n" +
                "    mediump vec4 dst = texture2D(uTextures[1],vTextCoords[1]).gbar;\n" +
                "#else\n" +
                "    mediump vec4 dst = texture2D(uTextures[1],vTextCoords[1]);\n" +
                "#endif\n" +
                "#ifdef COPY_SOURCE_ALPHA\n" +
                "    dst.a = src.a;\n" +
                "#endif\n" +
                "#ifdef PREMULTIPLY_DEST\n" +
                "    dst.rgb *= dst.a;\n" +
                "#endif\n" +
                "    mediump vec4 fadeColor = mix(src,dst,1.0 - uBlendFade);\n" +
                "    mediump vec3 Sca = src.rgb;\n" +
                "    mediump float Sa  = src.a;\n" +
                "    mediump vec3  Dca = fadeColor.rgb;\n" +
                "    mediump float Da  = fadeColor.a;\n" +
                "    mediump vec3 Rca = Dca;\n" +
                "    mediump float Ra = Da;\n" +
                "#if BLEND_MODE == 1\n" +
                "    // Multiply\n" +
                "    Rca = Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 2\n" +
                "    // Screen\n" +
                "    Rca = Sca + Dca - Sca * Dca;\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 3\n" +
                "    // Overlay\n" +
                "    mediump vec3 cf = vec3(float(2.0 * Dca.r <= Da), float(2.0 * Dca.g <= Da), float(2.0 * Dca.b <= Da));\n" +
                "    mediump vec3 c0 = 2.0 * Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    mediump vec3 c1 = Sca * (1.0 + Da) + Dca * (1.0 + Sa) - 2.0 * Dca * Sca - Da * Sa;\n" +
                "    Rca = c0 * cf + c1 * (1.0 - cf);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 4\n" +
                "    // Darken\n" +
                "    Rca = min(Sca * Da, Dca * Sa) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 5\n" +
                "    // Lighten\n" +
                "    Rca = max(Sca * Da, Dca * Sa) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 6\n" +
                "    // ColorDodge\n" +
                "    Rca = Sa * Da * min(Dca * Sa / max(Da * (Sa - Sca), 0.001), 1.0) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 7\n" +
                "    // ColorBurn\n" +
                "    Rca = Sa * Da * (1.0 - min(Sa * (Da - Dca) / max(Sca * Da, 0.001), 1.0)) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 8\n" +
                "    // SoftLight\n" +
                "    Rca = Dca * (Sa + (2.0 * Sca - Sa) * (1.0 - Dca / max(Da, 0.001))) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 9\n" +
                "    // HardLight\n" +
                "    mediump vec3 cf = vec3(float(2.0 * Sca.r <= Sa), float(2.0 * Sca.g <= Sa), float(2.0 * Sca.b <= Sa));\n" +
                "    mediump vec3 c0 = 2.0 * Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    mediump vec3 c1 = Sca * (1.0 + Da) + Dca * (1.0 + Sa) - 2.0 * Dca * Sca - Da * Sa;\n" +
                "    Rca = c0 * cf + c1 * (1.0 - cf);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 10\n" +
                "    // Difference\n" +
                "    Rca = Sca + Dca - 2.0 * min(Sca * Da, Dca * Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 11\n" +
                "    // Exclusion\n" +
                "    Rca = (Sca * Da + Dca * Sa - 2.0 * Sca * Dca) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 12\n" +
                "    // Clear\n" +
                "    Rca = vec3(0.0);\n" +
                "    Ra  = 0.0;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 13\n" +
                "    // Copy\n" +
                "    Rca = Sca;\n" +
                "    Ra  = Sa;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 14\n" +
                "    // SourceIn\n" +
                "    Rca = Sca * Da;\n" +
                "    Ra  = Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 15\n" +
                "    // SourceOut\n" +
                "    Rca = Sca * (1.0 - Da);\n" +
                "    Ra  = Sa * (1.0 - Da);\n" +
                "#endif\n" +
                "#if BLEND_MODE == 16\n" +
                "    // SourceAtop\n" +
                "    Rca = Sca * Da + Dca * (1.0 - Sa);\n" +
                "    Ra  = Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 17\n" +
                "    // DestinationOver\n" +
                "    Rca = Dca + Sca * (1.0 - Da);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 18\n" +
                "    // DestinationIn\n" +
                "    Rca = Dca * Sa;\n" +
                "    Ra  = Sa * Da;    \n" +
                "#endif\n" +
                "#if BLEND_MODE == 19\n" +
                "    // DestinationOut\n" +
                "    Rca = Dca * (1.0 - Sa);\n" +
                "    Ra  = Da * (1.0 - Sa);    \n" +
                "#endif\n" +
                "#if BLEND_MODE == 20\n" +
                "    // DestinationAtop\n" +
                "    Rca = Dca * Sa + Sca * (1.0 - Da);\n" +
                "    Ra  = Sa;    \n" +
                "#endif\n" +
                "#if BLEND_MODE == 21\n" +
                "    // XOR\n" +
                "    Rca = Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - 2.0 * Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 22\n" +
                "    // PlusDarker\n" +
                "    Rca = Sca + Dca - Sa * Da;\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 23\n" +
                "    // PlusLighter\n" +
                "    Rca = Sca + Dca;\n" +
                "    Ra  = Sa + Da;\n" +
                "#endif\n" +
                "    lowp float mask = texture2D(uTextures[2],vTextCoords[2]).a;\n" +
                "    gl_FragColor = mix(src, vec4(Rca, Ra), mask);\n" +
                "}";
    }
}
