package com.renlenex.effects.utils.listeners;

/**
 * Told once, on the render thread, when the GL context first becomes ready.
 */
public interface ContextInitializedListener {
    void contextInitialized();
}
