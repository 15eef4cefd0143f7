package com.renlenex.effects.renderer;

import android.opengl.GLES20;
import android.support.annotation.Nullable;

import com.renlenex.effects.RShader;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.utils.Color;
import com.renlenex.effects.utils.Debug;
import com.renlenex.effects.utils.matrix.Matrix4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws one quad over the whole target (-1..1 in both axes before the model-view-projection
 * matrix) with getQuadTextureCount() textures, each sampled through its own texture coordinates.
 * Texture i is bound to unit i and read in the shaders as uTextures[i] at vTextCoords[i]. The plain
 * quad copies texture 0 through.
 * <p>
 * Shaders are built in load() on the render thread: the vertex shader RShader.quadindtruction_vsh
 * and getFragmentShader(), each preceded by "#define QUAD_TEXTURE_COUNT n" and a #define for every
 * entry of getUserDefinedMacroses(). IOS stays undefined: it marks the ARGB texel order of the iOS
 * build, while Android uploads bitmaps as RGBA.
 */
public class GLQuadInstruction extends GLRenderInstruction {
    /**
     * The strip's corners: bottom-right, top-right, bottom-left, top-left.
     */
    private static final float[] QUAD_VERTICES = {1, -1, 1, 1, -1, -1, -1, 1};
    /**
     * Texture coordinates of the same corners. t = 0 is a texture's first row, which is a bitmap's
     * top row, so the image stands upright on screen. Example: MipmapEffect writes elements 0, 1, 2
     * and 5 to sample only the filled part of a larger texture.
     */
    private static final float[] QUAD_TEX_COORDS = {1, 1, 1, 0, 0, 1, 0, 0};

    protected int program;
    /**
     * Set when a macro changes; the next draw builds the program again.
     */
    protected boolean reloadProgram;
    /**
     * Draws with GL blending of premultiplied colour over what the target holds.
     */
    protected boolean glBlendEnabled;

    private final GLView.GLExecutor mGlExecutor;
    private final GLQuadTexture[] mQuadTextures;
    private final FloatBuffer mVertexBuffer = newFloatBuffer(QUAD_VERTICES);
    private int mPositionLocation;
    private int mMatrixLocation;
    private int mTexturesLocation;
    private int[] mTexCoordLocations;

    public GLQuadInstruction(GLView.GLExecutor executor) {
        mGlExecutor = executor;
        mQuadTextures = new GLQuadTexture[getQuadTextureCount()];
        for (int i = 0; i < mQuadTextures.length; i++) {
            mQuadTextures[i] = new GLQuadTexture();
        }
        modelViewPorjectionMatrix = new Matrix4();
    }

    protected int getQuadTextureCount() {
        return 1;
    }

    /**
     * Macros put in front of both shaders, name to value; subclasses add theirs to this map.
     */
    public Map<String, String> getUserDefinedMacroses() {
        return new LinkedHashMap<String, String>();
    }

    protected String getFragmentShader() {
        return RShader.quadindtruction_fsh;
    }

    @Override
    public GLQuadTexture quadTextureAtIndex(int index) {
        return mQuadTextures[index];
    }

    @Override
    public void resetTexCoords() {
        for (GLQuadTexture quadTexture : mQuadTextures) {
            System.arraycopy(QUAD_TEX_COORDS, 0, quadTexture.mTexCoords, 0, QUAD_TEX_COORDS.length);
        }
        setNeedUpdateVertexes();
    }

    /**
     * Every slot's coordinates are sent again on the next draw.
     */
    public void setNeedUpdateVertexes() {
        for (GLQuadTexture quadTexture : mQuadTextures) {
            quadTexture.setNeedsUpdate();
        }
    }

    /**
     * The plain quad has no mask slot and ignores the mask.
     */
    @Override
    public void setMaskTexture(GLTexture texture) {
    }

    /**
     * The plain quad shows its texture either way.
     */
    @Override
    public void setShowOriginal(boolean showOriginal) {
    }

    /**
     * Compiles and links the program. A shader that fails to compile or link throws with GL's log.
     */
    @Override
    public void load() {
        StringBuilder macros = new StringBuilder("#define QUAD_TEXTURE_COUNT " + mQuadTextures.length + "\n");
        for (Map.Entry<String, String> macro : getUserDefinedMacroses().entrySet()) {
            macros.append("#define ").append(macro.getKey()).append(' ').append(macro.getValue()).append('\n');
        }
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, macros + RShader.quadindtruction_vsh);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, macros + getFragmentShader());
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it links; they go with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            program = 0;
            throw new RuntimeException("Program link error: " + log);
        }
        mPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        mMatrixLocation = GLES20.glGetUniformLocation(program, "uModelViewProjectionMatrix");
        mTexturesLocation = GLES20.glGetUniformLocation(program, "uTextures");
        mTexCoordLocations = new int[mQuadTextures.length];
        for (int i = 0; i < mQuadTextures.length; i++) {
            mTexCoordLocations[i] = GLES20.glGetAttribLocation(program, "aTextCoord" + i);
        }
        isLoaded = true;
        reloadProgram = false;
        Debug.GLError("GLQuadInstruction load");
    }

    /**
     * Forgets the program; its deletion is posted to the render thread, so this may run on any
     * thread. The next draw loads it again.
     */
    @Override
    public void unload() {
        final int oldProgram = program;
        program = 0;
        isLoaded = false;
        if (oldProgram != 0 && mGlExecutor != null && !mGlExecutor.isDisposed()) {
            mGlExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteProgram(oldProgram);
                }
            });
        }
    }

    /**
     * Draws the quad into the bound framebuffer, first clearing it to color when mode is true.
     * Loads the program first when it is not loaded or a macro changed.
     */
    @Override
    public void draw(boolean mode, @Nullable Color color) {
        if (!isLoaded || reloadProgram) {
            unload();
            load();
        }
        if (mode && color != null) {
            GLES20.glClearColor(color.r, color.g, color.b, color.a);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (glBlendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glUseProgram(program);
        bindData();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Debug.GLError("GLQuadInstruction draw");
    }

    /**
     * Sets the matrix, the corners and, for each slot, its texture on unit i and its coordinates.
     * An empty slot binds no texture. Needs the program in use.
     */
    public void bindData() {
        GLES20.glUniformMatrix4fv(mMatrixLocation, 1, false, modelViewPorjectionMatrix.getValues(), 0);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        int[] units = new int[mQuadTextures.length];
        for (int i = 0; i < mQuadTextures.length; i++) {
            GLQuadTexture quadTexture = mQuadTextures[i];
            units[i] = i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    quadTexture.mTexture == null ? 0 : quadTexture.mTexture.getTextureLocation());
            if (quadTexture.mNeedsUpdate) {
                quadTexture.mTexCoordBuffer.put(quadTexture.mTexCoords).position(0);
                quadTexture.mNeedsUpdate = false;
            }
            // A slot the shaders never read has no attribute.
            if (mTexCoordLocations[i] >= 0) {
                GLES20.glEnableVertexAttribArray(mTexCoordLocations[i]);
                GLES20.glVertexAttribPointer(mTexCoordLocations[i], 2, GLES20.GL_FLOAT, false, 0, quadTexture.mTexCoordBuffer);
            }
        }
        GLES20.glUniform1iv(mTexturesLocation, units.length, units, 0);
    }

    @Override
    protected synchronized boolean free() {
        unload();
        return true;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compile error: " + log + "\n" + source);
        }
        return shader;
    }

    private static FloatBuffer newFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * One texture slot: the texture and the coordinates of the quad's four corners in it.
     */
    public static class GLQuadTexture {
        private GLTexture mTexture;
        private final float[] mTexCoords = QUAD_TEX_COORDS.clone();
        private final FloatBuffer mTexCoordBuffer = newFloatBuffer(QUAD_TEX_COORDS);
        private boolean mNeedsUpdate;

        public GLTexture getTexture() {
            return mTexture;
        }

        public void setTexture(GLTexture texture) {
            mTexture = texture;
        }

        /**
         * The coordinates themselves: after changing them call setNeedsUpdate.
         */
        public float[] getTexCoords() {
            return mTexCoords;
        }

        public void setNeedsUpdate() {
            mNeedsUpdate = true;
        }
    }
}
