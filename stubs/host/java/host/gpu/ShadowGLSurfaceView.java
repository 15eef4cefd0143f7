// Stand-in for the device's GPU surface: a Robolectric shadow of android.opengl.GLSurfaceView whose
// render thread draws into an EGL pbuffer of the view's size, with GL ES 2.0 from Mesa's software
// renderer (through LWJGL). The view's layout and attachment play the window system's part.
package host.gpu;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengles.GLES;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import static org.lwjgl.egl.EGL10.*;
import static org.lwjgl.egl.EGL12.EGL_RENDERABLE_TYPE;
import static org.lwjgl.egl.EGL13.EGL_CONTEXT_CLIENT_VERSION;
import static org.lwjgl.egl.EGL13.EGL_OPENGL_ES2_BIT;

/**
 * As on a device: setRenderer starts the render thread; the surface exists while the view is
 * attached and laid out at a non-zero size, and each new size calls onSurfaceChanged; a new
 * context calls onSurfaceCreated; frames are drawn on requestRender (or continuously); queued
 * events run on the thread in order; onPause drops the surface (and the context unless it is to be
 * preserved) until onResume; detaching ends the thread and attaching again starts a new one.
 * The Renderer callbacks get null for their GL10 and EGLConfig arguments.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /**
     * True on a thread whose EGL context is current; GL calls elsewhere do nothing, as on Android.
     */
    static final ThreadLocal<Boolean> CONTEXT_CURRENT = ThreadLocal.withInitial(() -> false);

    @RealObject
    private GLSurfaceView glSurfaceView;

    private GLSurfaceView.Renderer renderer;
    private int clientVersion = 1;
    private int[] configSizes = {8, 8, 8, 0, 16, 0};
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private RenderThread thread;
    private boolean surfaceCreated;
    private int surfaceWidth;
    private int surfaceHeight;

    @Implementation
    protected void setEGLContextClientVersion(int version) {
        // Any call is accepted and takes effect at the next context creation. Android's
        // GLSurfaceView throws IllegalStateException if this is called after setRenderer.
        clientVersion = version;
    }

    @Implementation
    protected void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        // These sizes act as EGL minimums, and createContext takes the first config
        // eglChooseConfig returns. Android's chooser for this signature looks for exact red,
        // green, blue and alpha sizes and at least the depth and stencil sizes. Unlike Android,
        // which throws after setRenderer, this can be called at any time.
        configSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // A second call here starts another render thread and adds the listeners a second time.
        // Android throws IllegalStateException once setRenderer has been called for the view.
        this.renderer = renderer;
        thread = new RenderThread();
        thread.start();
        // The window system's part: a laid-out, attached view has a surface of its size.
        glSurfaceView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateSurface(view.isAttachedToWindow(), right - left, bottom - top));
        glSurfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (thread == null) {
                    thread = new RenderThread();
                    thread.start();
                }
                updateSurface(true, view.getWidth(), view.getHeight());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                updateSurface(false, 0, 0);
                thread.requestExitAndWait();
                thread = null;
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (thread) {
            // Any value is stored here. Android throws IllegalArgumentException for a mode other
            // than RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY.
            this.renderMode = renderMode;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void requestRender() {
        RenderThread thread = this.thread;
        if (thread != null) {
            synchronized (thread) {
                thread.requestRender = true;
                thread.notifyAll();
            }
        }
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        RenderThread thread = this.thread;
        if (thread != null) {
            synchronized (thread) {
                // A null event is refused by ArrayDeque with NullPointerException here, where
                // Android throws IllegalArgumentException.
                thread.events.add(event);
                thread.notifyAll();
            }
        }
    }

    /**
     * Returns once the thread has let go of its surface.
     */
    @Implementation
    protected void onPause() {
        RenderThread thread = this.thread;
        if (thread != null) {
            synchronized (thread) {
                thread.paused = true;
                thread.notifyAll();
                while (thread.isAlive() && thread.surface != EGL_NO_SURFACE) {
                    waitOn(thread);
                }
            }
        }
    }

    @Implementation
    protected void onResume() {
        RenderThread thread = this.thread;
        if (thread != null) {
            synchronized (thread) {
                thread.paused = false;
                thread.requestRender = true;
                thread.notifyAll();
            }
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        synchronized (thread) {
            thread.hasSurface = true;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (thread) {
            thread.width = width;
            thread.height = height;
            thread.notifyAll();
        }
    }

    /**
     * Returns once the thread has let go of the surface.
     */
    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (thread) {
            thread.hasSurface = false;
            thread.notifyAll();
            while (thread.isAlive() && thread.surface != EGL_NO_SURFACE) {
                waitOn(thread);
            }
        }
    }

    /**
     * Tells the holder's callbacks (the view itself among them) of the surface's life, as SurfaceView
     * does on a device.
     */
    private void updateSurface(boolean attached, int width, int height) {
        SurfaceHolder holder = glSurfaceView.getHolder();
        boolean visible = attached && width > 0 && height > 0;
        if (surfaceCreated && !visible) {
            surfaceCreated = false;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        } else if (visible && (!surfaceCreated || width != surfaceWidth || height != surfaceHeight)) {
            boolean created = !surfaceCreated;
            surfaceCreated = true;
            surfaceWidth = width;
            surfaceHeight = height;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                }
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
    }

    private static void waitOn(Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * GL thread. Its fields are guarded by the thread object's monitor; EGL handles are only touched
     * by the thread itself.
     */
    private class RenderThread extends Thread {
        final Queue<Runnable> events = new ArrayDeque<>();
        boolean requestRender = true;
        boolean paused;
        boolean hasSurface;
        int width;
        int height;
        boolean exit;
        long display = EGL_NO_DISPLAY;
        long config;
        long context = EGL_NO_CONTEXT;
        long surface = EGL_NO_SURFACE;
        int pbufferWidth;
        int pbufferHeight;

        RenderThread() {
            super("GLThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                guardedRun();
            } finally {
                synchronized (this) {
                    releaseSurface();
                    releaseContext();
                    notifyAll();
                }
            }
        }

        private void guardedRun() {
            while (true) {
                Runnable event = null;
                boolean created = false;
                boolean changed = false;
                int frameWidth;
                int frameHeight;
                synchronized (this) {
                    while (true) {
                        if (exit) {
                            return;
                        }
                        if (!events.isEmpty()) {
                            event = events.poll();
                            break;
                        }
                        boolean ready = hasSurface && !paused && width > 0 && height > 0;
                        if (!ready && surface != EGL_NO_SURFACE) {
                            releaseSurface();
                            if (paused && !glSurfaceView.getPreserveEGLContextOnPause()) {
                                releaseContext();
                            }
                        }
                        if (ready) {
                            if (context == EGL_NO_CONTEXT) {
                                createContext();
                                created = true;
                            }
                            if (surface == EGL_NO_SURFACE || pbufferWidth != width || pbufferHeight != height) {
                                createSurface(width, height);
                                changed = true;
                            }
                            if (created || changed || requestRender || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                                requestRender = false;
                                break;
                            }
                        }
                        notifyAll();
                        waitOn(this);
                    }
                    frameWidth = width;
                    frameHeight = height;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (created) {
                    renderer.onSurfaceCreated(null, null);
                }
                if (changed) {
                    renderer.onSurfaceChanged(null, frameWidth, frameHeight);
                }
                renderer.onDrawFrame(null);
                // The surface is a pbuffer, and EGL gives eglSwapBuffers no effect on one. Frames
                // therefore never reach the view's own pixels, unlike on a device, and what was
                // drawn can only be read back with glReadPixels while this context is current.
                eglSwapBuffers(display, surface);
            }
        }

        private void createContext() {
            display = eglGetDisplay(0L); // EGL_DEFAULT_DISPLAY
            int[] major = new int[1];
            int[] minor = new int[1];
            check(eglInitialize(display, major, minor), "eglInitialize");
            int renderable = clientVersion >= 2 ? EGL_OPENGL_ES2_BIT : 1;
            int[] attributes = {EGL_RED_SIZE, configSizes[0], EGL_GREEN_SIZE, configSizes[1], EGL_BLUE_SIZE, configSizes[2],
                    EGL_ALPHA_SIZE, configSizes[3], EGL_DEPTH_SIZE, configSizes[4], EGL_STENCIL_SIZE, configSizes[5],
                    EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, renderable, EGL_NONE};
            PointerBuffer configs = PointerBuffer.allocateDirect(1);
            int[] count = new int[1];
            check(eglChooseConfig(display, attributes, configs, count) && count[0] > 0, "eglChooseConfig");
            config = configs.get(0);
            context = eglCreateContext(display, config, EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL_NONE});
            check(context != EGL_NO_CONTEXT, "eglCreateContext");
        }

        private void createSurface(int width, int height) {
            releaseSurface();
            surface = eglCreatePbufferSurface(display, config, new int[]{EGL_WIDTH, width, EGL_HEIGHT, height, EGL_NONE});
            check(surface != EGL_NO_SURFACE, "eglCreatePbufferSurface");
            check(eglMakeCurrent(display, surface, surface, context), "eglMakeCurrent");
            GLES.createCapabilities();
            CONTEXT_CURRENT.set(true);
            pbufferWidth = width;
            pbufferHeight = height;
        }

        private void releaseSurface() {
            if (surface != EGL_NO_SURFACE) {
                eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
                CONTEXT_CURRENT.set(false);
                eglDestroySurface(display, surface);
                surface = EGL_NO_SURFACE;
            }
        }

        private void releaseContext() {
            if (context != EGL_NO_CONTEXT) {
                eglDestroyContext(display, context);
                context = EGL_NO_CONTEXT;
            }
        }

        private void check(boolean ok, String call) {
            if (!ok) {
                throw new IllegalStateException(call + " failed: EGL error 0x" + Integer.toHexString(eglGetError()));
            }
        }

        void requestExitAndWait() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
