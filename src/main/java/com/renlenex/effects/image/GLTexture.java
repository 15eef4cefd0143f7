/*
 * Owns one OpenGL ES 2D texture and takes its size from the Image base, so width × height ×
 * channels bytes are added to the memory count on creation and released on free. Every constructor
 * generates, binds and fills the texture directly, so it must run on the thread that holds the GL
 * context. Only deletion is routed through the GL executor. Pixels come from a raw buffer, from an
 * ImageData bitmap, or from no data at all with formats and sampling chosen by the caller, and
 * updateSubRegion later overwrites a rectangle in place.
 */
package com.renlenex.effects.image;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.renlenex.effects.renderer.GLView;
import com.renlenex.effects.utils.Debug;

import java.nio.ByteBuffer;

public class GLTexture extends Image {
    /**
     * Used only by free to post the delete call to the GL thread; when it is null, free skips the
     * GL delete.
     */
    private GLView.GLExecutor glExecutor;
    private int wrapS;
    private int wrapT;
    private int minFilter;
    private int magFilter;
    /**
     * GL texture name returned by glGenTextures; it stays 0 until a create path runs.
     */
    public int textureLocation;

    public GLTexture(GLView.GLExecutor glExecutor, int width, int height) {
        this(glExecutor, width, height, false);
    }

    /**
     * grey selects one channel, uploaded as GL_ALPHA, instead of four RGBA channels. With a null
     * pixel buffer, GL allocates the storage without defined contents.
     */
    public GLTexture(GLView.GLExecutor glExecutor, int width, int height, boolean grey) {
        this(glExecutor, width, height, grey, null);
    }

    public GLTexture(GLView.GLExecutor glExecutor, final ImageData resource) {
        this.glExecutor = glExecutor;
        create(resource);
    }

    public GLTexture(GLView.GLExecutor glExecutor,
                     int width,
                     int height,
                     String name,
                     int internalFormat,
                     int format,
                     int type,
                     int minFilter,
                     int magFilter,
                     int wrapS,
                     int wrapT) {
        this.glExecutor = glExecutor;
        // The size is recorded as four bytes per pixel whatever internalFormat and type are, so a
        // 256x256 texture is counted as 262144 bytes.
        this.create(width, height, 4);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        int error = GLES20.glGetError();
        if (error != 0) {
            throw new RuntimeException("Texture generation error:" + error);
        }

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) magFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) minFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) wrapS);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) wrapT);
        // A null data pointer makes GL allocate storage for the given format and type without
        // filling it, so the texture starts with undefined contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null);

        error = GLES20.glGetError();
        if (error != 0) {
            throw new RuntimeException("Texture generation error:" + error);
        }

        this.textureLocation = textures[0];
        this.addSelfMemorySize(this.getSizeInBytes());
    }

    public GLTexture(GLView.GLExecutor glExecutor, int width, int height, boolean grey, ByteBuffer pixelBuffer) {
        this.glExecutor = glExecutor;
        this.create(width, height, grey ? 1 : 4, pixelBuffer);
    }

    /**
     * Works on the currently bound texture, so callers bind first. The filter is applied to both
     * minification and magnification, and both axes are clamped. An unpack alignment of 1 lets
     * rows of any byte length upload: a one-channel texture 3 pixels wide has 3-byte rows, which
     * the default 4-byte alignment would read wrongly.
     */
    public static void defaultTexParameter(int filter) {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        Debug.GLError("defaultTexParameter");
    }

    /**
     * GL_ALPHA is used for one channel and GL_RGBA otherwise, as both the internal and the source
     * format. The bytes are counted before the upload.
     */
    protected void create(int width, int height, int channels, ByteBuffer pixelBuffer) {
        super.create(width, height, channels);
        this.genTexture();
        this.bind();
        defaultTexParameter(GLES20.GL_LINEAR);
        int glConfig = (channels == 1) ? GLES20.GL_ALPHA : GLES20.GL_RGBA;
        addSelfMemorySize(this.getSizeInBytes());
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glConfig, width, height, 0, glConfig, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
    }

    /**
     * resource.getBitmap converts a buffer-backed resource to bitmap form first, and GLUtils
     * derives the GL format from that bitmap.
     */
    protected void create(ImageData resource) {
        super.create(resource.getWidth(), resource.getHeight(), resource.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4);
        this.genTexture();
        this.bind();
        defaultTexParameter(GLES20.GL_LINEAR);
        addSelfMemorySize(this.getSizeInBytes());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, resource.getBitmap(), 0);
    }

    /**
     * Rebinds this texture on unit 0, which changes the caller's active unit and binding. A BUF
     * resource uploads its raw bytes, and any other kind goes through its bitmap. The rectangle at
     * x, y must lie inside the texture. The result is true only if glGetError reports no error at
     * the end.
     */
    public boolean updateSubRegion(int x, int y, ImageData resource, int units) {
        Debug.GLError("GLTexture,ImageData updateSubRegion start ");
        boolean success;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureLocation);
        defaultTexParameter(units);
        int glConfig = (this.getChannels() == 1) ? GLES20.GL_ALPHA : GLES20.GL_RGBA;

        if (resource.getDataType() == DataType.BUF) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, resource.getWidth(), resource.getHeight(), glConfig, GLES20.GL_UNSIGNED_BYTE, resource.getByteBuffer());
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, resource.getBitmap(), glConfig, GLES20.GL_UNSIGNED_BYTE);
        }

        Debug.GLError("Gltexture, imageData update sub region stop");
        success = (GLES20.glGetError() == 0);
        return success;
    }

    /**
     * Only reserves a name; the texture has no storage until bind and an upload follow.
     */
    private void genTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        Debug.GLError("genTexture");
        this.textureLocation = textures[0];
        Debug.Warning("Generated texture = " + this.textureLocation);
    }

    public void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureLocation);
        Debug.GLError("bind");
    }

    public int getTextureLocation() {
        return this.textureLocation;
    }

    @Override
    public DataType getDataType() {
        return DataType.GL;
    }

    @Override
    public boolean isAsyncFree() {
        return true;
    }

    /**
     * May run off the GL thread, so the delete is posted to the executor. If the executor is null
     * or disposed, the GL call is skipped, but the counted bytes are still released and the method
     * reports true.
     */
    @Override
    protected synchronized boolean free() {
        if (glExecutor != null && !glExecutor.isDisposed()) {
            glExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{GLTexture.this.textureLocation}, 0);
                }
            });
        }
        freeSelfMemorySize(getSizeInBytes());
        Debug.GLError("free gltexture");
        return true;
    }
}
