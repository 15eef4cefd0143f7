package com.renlenex.effects.utils.gles2;

import android.opengl.GLES20;

import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.renderer.GLView;

/**
 * One offscreen framebuffer whose colour attachment is a texture, so draws land in that texture.
 * The GL object is made on first use on the render thread; its deletion is posted to glExecutor.
 */
public class GLFramebuffer extends RCObject {
    private final GLView.GLExecutor mGlExecutor;
    private int mFramebuffer;

    public GLFramebuffer(GLView.GLExecutor glExecutor) {
        mGlExecutor = glExecutor;
    }

    /**
     * Binds this framebuffer with the texture attached; draws go to the texture until unbind.
     */
    public void setTargetTexture(GLTexture texture) {
        if (mFramebuffer == 0) {
            int[] framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            mFramebuffer = framebuffers[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getTextureLocation(), 0);
    }

    /**
     * Binds the screen's framebuffer again.
     */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    protected synchronized boolean free() {
        final int framebuffer = mFramebuffer;
        mFramebuffer = 0;
        if (framebuffer != 0 && mGlExecutor != null && !mGlExecutor.isDisposed()) {
            mGlExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
                }
            });
        }
        return true;
    }
}
