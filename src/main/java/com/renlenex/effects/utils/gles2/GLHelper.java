package com.renlenex.effects.utils.gles2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renlenex.effects.image.GLTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GL utilities that run on the render thread.
 */
public final class GLHelper {

    private GLHelper() {
    }

    /**
     * Reads an RGBA texture back into a new ARGB_8888 bitmap of its size through a temporary
     * framebuffer. The texture's first row becomes the bitmap's top row, and the bytes are kept
     * as drawn (alpha-premultiplied, as a bitmap stores them). Leaves the screen framebuffer
     * bound.
     */
    public static Bitmap createBitmap(GLTexture texture) {
        int width = texture.getWidth();
        int height = texture.getHeight();
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getTextureLocation(), 0);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
