/*
 * Base for drawable instructions that load and unload their state and draw with a mode and color,
 * carrying a loaded flag and an MVP matrix that GLView and InstructionRenderer set.
 */
package com.renlenex.effects.renderer;

import android.support.annotation.Nullable;

import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.utils.Color;
import com.renlenex.effects.utils.matrix.Matrix4;

public abstract class RenderInstruction extends RCObject {
    protected boolean isLoaded;
    protected Matrix4 modelViewPorjectionMatrix;

    @Override
    protected synchronized boolean free() {
        return true;
    }
    public abstract void unload();

    public abstract void load();

    public abstract void draw(boolean mode, @Nullable Color color);
}
