package com.renlenex.effects.renderer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import bolts.Task;

import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.image.GLTexture;

/**
 * What effects need from the view that draws them (GLView): its render-thread executor, the
 * source and destination textures, an offscreen renderer and the instruction that is on screen.
 * Texture getters and the offscreen renderer are used on the render thread.
 */
public interface GLRenderer extends GLSurfaceView.Renderer {

    /**
     * Makes the effect's instruction the active one (rebuilt when the effect changed) and asks for
     * a frame. The task completes in the next drawn frame.
     */
    Task<Object> prepareForEffect(Effect effect);

    RenderInstruction getActiveRenderInstructions();

    /**
     * Runs work on the render thread.
     */
    GLView.GLExecutor getExecutor();

    /**
     * Runs the runnable on the render thread now if the context is ready, else before the next
     * frame.
     */
    void smartQueue(Runnable runnable);

    InstructionRenderer getInstructionRenderer();

    GLTexture getSource();

    /**
     * The destination texture of that size, made anew when the size changes.
     */
    GLTexture getDest(int width, int height);

    /**
     * The mask the user painted, or null when there is none.
     */
    Bitmap getMaskBitmap();
}
