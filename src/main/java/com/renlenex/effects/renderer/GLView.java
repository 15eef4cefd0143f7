/*
 * Hosts an OpenGL ES 2.0 surface that draws a source texture, either alone or blended with a
 * destination texture and a mask. Callers set the source with setSourceTexture, size the blend
 * target with getDest, then call prepareForEffect, which picks the quad or blend instruction and
 * returns a task that the next onDrawFrame completes. Work posted through smartQueue or GLExecutor
 * goes to the render thread with queueEvent once the context is ready; before that it is held in
 * onDrawQueue until the next frame. The mask is copied into maskBuffer under maskSync and uploaded
 * to maskTexture on the render thread.
 */
package com.renlenex.effects.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;

import bolts.Task;

import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.effect.NoneEffect;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.utils.Color;
import com.renlenex.effects.utils.Debug;
import com.renlenex.effects.utils.RunnableQueue;
import com.renlenex.effects.utils.Transform2D;
import com.renlenex.effects.utils.listeners.ContextInitializedListener;
import com.renlenex.effects.utils.matrix.Matrix4;

import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView implements GLRenderer {
    /**
     * Guards maskBuffer and the mask upload, because updateMaskBuffer fills the buffer on the
     * caller's thread while the queued upload reads it on the render thread.
     */
    final Object maskSync = new Object();
    /**
     * Runnables posted while the context is not ready; onDrawFrame runs them at the start of the
     * next frame, and onPause clears them.
     */
    private final RunnableQueue onDrawQueue = new RunnableQueue();
    /**
     * Runnables queued by runOnInitialize; they run when onSurfaceCreated or onSurfaceChanged
     * first reports a ready context.
     */
    private final RunnableQueue onContextInitializedQueue = new RunnableQueue();
    private final Matrix4 projectionMatrix = new Matrix4();
    private final Matrix4 transformMatrix = new Matrix4();
    /**
     * Called only while mContextReady is false, so queued initialization work runs once after
     * construction and again after each onPause.
     */
    public ContextInitializedListener contextInitializedListener = new ContextInitializedListener() {
        @Override
        public void contextInitialized() {
            onContextInitializedQueue.executeAll();
        }
    };
    /**
     * Source of the task returned by prepareForEffect; onDrawFrame completes it and then clears it
     * after the draw, while prepareForEffect and onPause cancel it.
     */
    private Task<Object>.TaskCompletionSource idleTaskSourceForGl;
    /**
     * Content width over height, compared with the viewport's ratio in
     * calculateModelViewProjectionMatrix to shrink one axis of the quad.
     */
    private double aspectRatio = 1.0d;
    private Transform2D contentTransform = Transform2D.create();
    /**
     * Both stay -1 until onSurfaceChanged reports the real size.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;
    private GLTexture sourceTexture;
    private GLTexture destTexture;
    private GLTexture maskTexture = null;
    private ImageData maskBuffer;
    private boolean mContextReady = false;
    private Color backgroundColor = Color.DARK_GRAY;
    private GLExecutor glExecutor;
    private boolean showOriginal;
    /**
     * While true, onDrawFrame draws only the source through mNoneInstruction. It is set by the
     * surface callbacks and by a new source, and only prepareForEffect clears it.
     */
    private boolean needInitialize = false;
    private InstructionRenderer instructionRenderer;
    /**
     * Instruction drawn by onDrawFrame unless showOriginal or needInitialize overrides it.
     */
    private GLRenderInstruction activeIntructions = null;
    private GLQuadInstruction mNoneInstruction;
    private GLBlendInstruction renderInstructions;
    private Effect currentEffect;
    /**
     * Effect from the previous prepareForEffect call, compared by reference to decide whether
     * renderInstructions must be rebuilt.
     */
    private Effect lastEffect;
    public GLView(Context context) {
        super(context);
        // Keeps the EGL context and its textures across onPause where the device allows it, and
        // requests an RGBA8888 config with no depth or stencil buffer.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        // Frames are drawn only when requestRender is called.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * A source whose task is completed is replaced; otherwise the pending task is returned again,
     * so callers share one task until onDrawFrame drops it.
     */
    public synchronized Task<Object> initIdleTaskForGL() {
        if (idleTaskSourceForGl != null &&
                idleTaskSourceForGl.getTask().isCompleted()) {
            idleTaskSourceForGl = null;
        }
        if (idleTaskSourceForGl == null) {
            idleTaskSourceForGl = Task.create();
        }
        return idleTaskSourceForGl.getTask();
    }

    /**
     * Scales one axis so the content keeps aspectRatio inside the viewport. Example: a 1080x1920
     * viewport gives 0.5625; with aspectRatio 1.0 the y scale becomes 0.5625, so a square fills
     * the full width and 56% of the height.
     */
    public Matrix4 calculateModelViewProjectionMatrix() {
        float viewport_aspect = (float) viewportWidth / viewportHeight;
        if (viewport_aspect < aspectRatio) {
            projectionMatrix.setScale(1.0f, (float) (viewport_aspect / aspectRatio));
        } else if (viewport_aspect > aspectRatio) {
            projectionMatrix.setScale((float) ((aspectRatio / viewport_aspect)), 1.0f);
        } else {
            projectionMatrix.setScale(1.0f, 1.0f);
        }

        // multiplyMM computes contentTransform times projection, so vertices are scaled to the
        // aspect first and the content transform is applied after that.
        float[] mvpValues = new float[16];
        Matrix.multiplyMM(mvpValues, 0, contentTransform.getMatrixValues(), 0, projectionMatrix.getValues(), 0);

        return transformMatrix.set(mvpValues);
    }

    public Transform2D getContentTransform() {
        return contentTransform;
    }

    public void setContentTransform(Transform2D transform) {
        // The matrix is recomputed and a frame requested only once renderInstructions exists.
        contentTransform.set(transform);
        if (renderInstructions != null) {
            renderInstructions.modelViewPorjectionMatrix = calculateModelViewProjectionMatrix();
            requestRender();
        }

    }

    @Override
    public Task<Object> prepareForEffect(Effect effect) {
        // Clearing needInitialize lets onDrawFrame draw the chosen instruction instead of the
        // plain source.
        needInitialize = false;
        if (!mContextReady) {
            Debug.Warning("Prepare effect called without initialized context");
        }
        // An earlier pending task is cancelled rather than completed, and a new one is made below.
        if (idleTaskSourceForGl != null) {
            idleTaskSourceForGl.trySetCancelled();
        }
        idleTaskSourceForGl = null;
        currentEffect = effect;
        if (mNoneInstruction == null || mNoneInstruction.isDisposed()) {
            mNoneInstruction = new GLQuadInstruction(getExecutor());
        }

        // Rebuilt when missing, disposed, or when the effect object differs from the last call;
        // the same effect keeps its existing instruction.
        if (renderInstructions == null || renderInstructions.isDisposed()) {
            renderInstructions = new GLBlendInstruction(getExecutor());
        } else if(currentEffect != lastEffect) {
            renderInstructions.release();
            renderInstructions = new GLBlendInstruction(getExecutor());
        }

        // NoneEffect draws the source alone; any other effect blends the source in slot 0 with the
        // destination texture in slot 1, which getDest may have set.
        if (currentEffect instanceof NoneEffect) {
            mNoneInstruction.quadTextureAtIndex(0).setTexture(getSource());
            mNoneInstruction.resetTexCoords();
            activeIntructions = mNoneInstruction;
        } else {
            renderInstructions.quadTextureAtIndex(0).setTexture(getSource());
            renderInstructions.quadTextureAtIndex(1).setTexture(getDestTexture());

            renderInstructions.resetTexCoords();
            activeIntructions = renderInstructions;
        }

        activeIntructions.modelViewPorjectionMatrix = calculateModelViewProjectionMatrix();
        // The returned task gets the result null in the next onDrawFrame that runs while it is pending.
        Task<Object> idleTaskForGl = initIdleTaskForGL();
        requestRender();
        Debug.Warning("Prepare for effect done");
        Debug.GLError("Prepare effect end");
        lastEffect = currentEffect;
        return idleTaskForGl;
    }

    @Override
    public RenderInstruction getActiveRenderInstructions() {
        return activeIntructions;
    }

    @Override
    public GLExecutor getExecutor() {
        // A disposed executor has dropped its view reference, so a fresh one replaces it.
        if (glExecutor == null || glExecutor.isDisposed())
            glExecutor = new GLExecutor(this);
        return glExecutor;
    }

    /**
     * Reference-counted Executor handed to textures and instructions; each runnable goes through
     * the view's smartQueue.
     */
    public class GLExecutor extends RCObject implements Executor {
        private GLView glSurfaceView;

        public GLExecutor(GLView glSurfaceView) {
            this.glSurfaceView = glSurfaceView;
        }

        @Override
        public void execute(@NonNull Runnable runnable) {
            // After free clears the view, runnables are dropped without running.
            if (glSurfaceView != null)
                glSurfaceView.smartQueue(runnable);
        }

        @Override
        protected synchronized boolean free() {
            glSurfaceView = null;
            return true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each new surface gets a fresh executor and fresh instruction objects, and needInitialize
        // makes the following frames draw the plain source until prepareForEffect runs.
        glExecutor = new GLExecutor(this);
        if (!mContextReady)
            contextInitializedListener.contextInitialized();
        mContextReady = true;
        needInitialize = true;

        mNoneInstruction = new GLQuadInstruction(getExecutor());
        renderInstructions = new GLBlendInstruction(getExecutor());

        needInitialize = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stores the size for the projection; the first report after construction or pause also
        // fires the initialization listener if onSurfaceCreated did not.
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
        if (!mContextReady) {
            contextInitializedListener.contextInitialized();
        }
        mContextReady = true;


        // Refreshes the matrix for the new viewport aspect.
        if (renderInstructions != null)
            renderInstructions.modelViewPorjectionMatrix = calculateModelViewProjectionMatrix();
        needInitialize = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Deferred work runs first on the render thread, so textures it creates exist before
        // loading and drawing.
        synchronized (onDrawQueue) {
            onDrawQueue.executeAll();
        }
        Debug.Warning("OnDrAW");
        GLES20.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        // Instructions load on the first frame after they become active.
        if (activeIntructions != null && !activeIntructions.isLoaded) {
            activeIntructions.load();
        }


        // Only the source completed here is dropped after the draw; one that prepareForEffect
        // makes meanwhile stays pending for the next frame.
        final Task<Object>.TaskCompletionSource idleTaskSource = idleTaskSourceForGl;
        // The pending task completes before the draw below runs.
        if (idleTaskSource != null) {
            Debug.Warning("Result Set");
            idleTaskSource.trySetResult(null);
        }

        GLRenderInstruction ins = activeIntructions;
        // Showing the original, or a view not yet prepared, draws the source through the plain
        // quad instead of the active effect.
        if (showOriginal || needInitialize) {
            if (mNoneInstruction == null || mNoneInstruction.isDisposed()) {
                mNoneInstruction = new GLQuadInstruction(getExecutor());
            }
            ins = mNoneInstruction;
            ins.quadTextureAtIndex(0).setTexture(getSource());
            ins.resetTexCoords();
            ins.modelViewPorjectionMatrix = calculateModelViewProjectionMatrix();
        }

        if (ins != null) {
            Debug.Warning("Drawing with mask = " + maskTexture);
            // Rebinds the default framebuffer and viewport, because InstructionRenderer leaves the
            // viewport at its target texture's size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
            ins.setMaskTexture(maskTexture);
            ins.draw(true, backgroundColor);
            // Clears the source only if it is still the one completed above; prepareForEffect may
            // have installed a newer one during the draw.
            synchronized (this) {
                if (idleTaskSourceForGl == idleTaskSource)
                    idleTaskSourceForGl = null;
            }
        } else {
            Debug.Error("Null instrcution, current frame was not drawn");
        }

        Debug.GLError("Drawframe end");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the textures and executor along with the surface; the mask buffer is released
        // under maskSync because updateMaskBuffer may be writing it.
        super.surfaceDestroyed(holder);
        if (sourceTexture != null && !sourceTexture.isDisposed())
            sourceTexture.release();
        sourceTexture = null;
        if (destTexture != null && !destTexture.isDisposed())
            destTexture.release();
        destTexture = null;

        synchronized (maskSync) {
            if (maskBuffer != null && !maskBuffer.isDisposed())
                maskBuffer.release();
            maskBuffer = null;
        }

        if (maskTexture != null && !maskTexture.isDisposed())
            maskTexture.release();
        maskTexture = null;

        if (glExecutor != null && !glExecutor.isDisposed())
            glExecutor.release();
        glExecutor = null;
        Debug.GLError("OnPause");
        Debug.GLError("destroy");
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Stores the same value widened to double; neither setter recomputes the matrix or requests a
     * frame.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Runs on the calling thread when the context is ready, otherwise waits for the next frame.
     */
    public void smartRun(Runnable runnable) {
        if (mContextReady) {
            runnable.run();
        } else {
            smartQueue(runnable);
        }
    }

    @Override
    public void smartQueue(Runnable runnable) {
        // With a ready context queueEvent hands the runnable to the render thread; otherwise it
        // waits in onDrawQueue, and requestRender starts a frame that runs it.
        if (mContextReady) {
            queueEvent(runnable);
        } else {
            synchronized (onDrawQueue) {
                onDrawQueue.queue(runnable);
            }
            requestRender();
        }
    }

    private void runOnInitialize(Runnable runnable) {
        onContextInitializedQueue.queue(runnable);
    }

    @Override
    public InstructionRenderer getInstructionRenderer() {
        if (instructionRenderer == null || instructionRenderer.isDisposed())
            instructionRenderer = new InstructionRenderer(getExecutor());
        return instructionRenderer;
    }

    @Override
    public GLTexture getSource() {
        return sourceTexture;
    }

    @Override
    public GLTexture getDest(int width, int height) {
        // Reallocates when the size differs: an existing 512x512 texture and a request for
        // 1024x768 release the old texture and create a new one. The result is then bound to slot
        // 1 of the blend instruction.
        if (destTexture == null || destTexture.isDisposed() || destTexture.getWidth() != width || destTexture.getHeight() != height) {
            if (destTexture != null && !destTexture.isDisposed())
                destTexture.release();
            destTexture = new GLTexture(getExecutor(), width, height, false);
        }
        if (renderInstructions != null && !renderInstructions.isDisposed()) {
            renderInstructions.quadTextureAtIndex(1).setTexture(destTexture);
        }
        return destTexture;
    }

    private GLTexture getDestTexture() {
        return destTexture;
    }

    public ImageData getMaskBuffer() {
        return maskBuffer;
    }

    @Override
    public Bitmap getMaskBitmap() {
        return null;
    }

    public void updateMaskRegion(Rect region) {
    }

    public void updateMaskBuffer(final Bitmap maskBitmap) {
        synchronized (maskSync) {
            // A size change discards the buffer: a 512x512 buffer and a 640x480 bitmap give a new
            // one-channel 640x480 buffer, which copyFrom then fills.
            if (maskBuffer != null && (maskBuffer.getWidth() != maskBitmap.getWidth() || maskBuffer.getHeight() != maskBitmap.getHeight())) {
                maskBuffer.dispose();
                maskBuffer = null;
            }
            if (maskBuffer == null) {
                maskBuffer = new ImageData(maskBitmap.getWidth(), maskBitmap.getHeight(), 1, Image.DataType.BUF);
            }
            maskBuffer.copyFrom(maskBitmap);

        }

        // The upload runs on the render thread under maskSync, so it reads a fully copied buffer;
        // a size mismatch recreates the texture, otherwise only the pixels are updated.
        smartQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (maskSync) {
                    if (maskBuffer != null && !maskBuffer.isDisposed()) {
                        if (maskTexture == null || maskBuffer.isDisposed() || maskTexture.isDisposed() ||
                                maskTexture.getWidth() != maskBuffer.getWidth() ||
                                maskTexture.getHeight() != maskBuffer.getHeight()) {
                            if (maskTexture != null && !maskTexture.isDisposed()) {
                                maskTexture.dispose();
                            }
                            maskTexture = new GLTexture(getExecutor(), maskBuffer.getWidth(),
                                    maskBuffer.getHeight(),
                                    maskBuffer.getChannels() == 1, maskBuffer.getByteBuffer());
                            maskTexture.updateSubRegion(0, 0, maskBuffer, GLES20.GL_LINEAR);
                        } else {
                            maskTexture.updateSubRegion(0, 0, maskBuffer, GLES20.GL_LINEAR);
                        }
                    }
                }
            }
        });
        // Requests a frame so the uploaded mask is drawn.
        requestRender();
    }

    public Task<Object> setSourceTexture(final ImageData image) {
        // sourceTask gets the result null only after the new texture is created and bound to slot 0 on the
        // render thread.
        final Task.TaskCompletionSource sourceTask = Task.create();
        smartQueue(new Runnable() {
            @Override
            public void run() {
                // Runs on the render thread, where the old texture is released and the new one is
                // created.
                if (sourceTexture != null)
                    sourceTexture.release();
                sourceTexture = new GLTexture(getExecutor(), image);
                if (renderInstructions != null && !renderInstructions.isDisposed())
                    renderInstructions.quadTextureAtIndex(0).setTexture(sourceTexture);
                sourceTask.trySetResult(null);
                // Makes the next frames show the new source plainly until prepareForEffect is
                // called.
                needInitialize = true;
            }
        });
        return sourceTask.getTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here smartQueue buffers work in onDrawQueue, and the next surface callback fires
        // the initialization listener again.
        mContextReady = false;
        onDrawQueue.clear();
        if (idleTaskSourceForGl != null) {
            idleTaskSourceForGl.trySetCancelled();
        }

    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        // Requests a frame so the switch shows at once.
        requestRender();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
