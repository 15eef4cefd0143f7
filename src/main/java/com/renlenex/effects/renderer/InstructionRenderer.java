/*
 * Renders a GLRenderInstruction into a texture through its own framebuffer instead of the screen.
 */
package com.renlenex.effects.renderer;

import android.opengl.GLES20;
import android.support.annotation.Nullable;

import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.utils.gles2.GLFramebuffer;
import com.renlenex.effects.utils.matrix.Matrix4;

public class InstructionRenderer extends RCObject {

    private final GLFramebuffer glFramebuffer;

    public InstructionRenderer(@Nullable GLView.GLExecutor glExecutor) {
        glFramebuffer = new GLFramebuffer(glExecutor);
    }

    public void drawInstructionOnGLTexture(GLRenderInstruction instructions, GLTexture targetTex) {
        // The viewport is set to the target's size, and the target is cleared to transparent black
        // before drawing.
        GLES20.glViewport(0, 0, targetTex.getWidth(), targetTex.getHeight());
        glFramebuffer.setTargetTexture(targetTex);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Matrix4 vertexProjectionMatrix = instructions.modelViewPorjectionMatrix;
        // Swaps in a y-flip matrix for offscreen drawing and restores the original afterwards, so
        // on-screen drawing keeps its transform.
        instructions.modelViewPorjectionMatrix = new Matrix4().setScale(1, -1);
        instructions.draw(false, null);
        glFramebuffer.unbind();
        instructions.modelViewPorjectionMatrix = vertexProjectionMatrix;
    }


    @Override
    protected synchronized boolean free() {
        glFramebuffer.release();
        return true;
    }

}
