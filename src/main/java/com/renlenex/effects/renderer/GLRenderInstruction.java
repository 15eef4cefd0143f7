package com.renlenex.effects.renderer;

import com.renlenex.effects.image.GLTexture;

/**
 * A render instruction drawn with a GL program over textured quad slots. GLView keeps one as its
 * active instruction and, before each frame, points slot 0 at the source and hands it the mask.
 */
public abstract class GLRenderInstruction extends RenderInstruction {

    public boolean isLoaded() {
        return isLoaded;
    }

    public abstract GLQuadInstruction.GLQuadTexture quadTextureAtIndex(int index);

    /**
     * Every slot samples its whole texture again.
     */
    public abstract void resetTexCoords();

    public abstract void setMaskTexture(GLTexture texture);

    public abstract void setShowOriginal(boolean showOriginal);
}
