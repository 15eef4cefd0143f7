/*
 * Runs an oil-painting filter through native `EffectsWrapper` calls in one of two ways.
 * `applyAsync` processes whole byte buffers on a single background thread.
 * `updateRenderInstruction` builds a chain of cached GL nodes: a scaled copy of the image is
 * uploaded as a texture, then a half-size "tfm" texture is computed, then "stGauss", then "shock",
 * and a final "stGauss" pass writes the result texture. That result is bound to the active blend
 * instruction. Every native call shares the handle in `mEffectContext`, which
 * `updateRenderInstruction` creates lazily and `resetState` deletes. `update` rewrites the
 * detailed parameters whenever the "amount" parameter changes.
 */
package com.renlenex.effects.effect;

import android.graphics.Point;
import android.opengl.GLES20;
import android.os.Parcel;
import android.util.Log;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.cache.CacheNode;
import com.renlenex.effects.cache.Node;
import com.renlenex.effects.cache.NodesUseBlock;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.utils.Debug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OilPainting extends Effect{

    /**
     * Native oil-painting context handle shared by every native call in this class; 0 means no
     * context exists yet, and `updateRenderInstruction` tests for 0 to create one.
     */
    private long mEffectContext = 0;
    /**
     * Filled by `oilpaintingContextGetFloatSupportInfo`. Entry 3 chooses the half-float path,
     * entries 1 and 2 are passed to half-float texture creation, and entry 0 is only logged. All
     * stay 0 until the query succeeds.
     */
    private int[] mEffectContextFloatSupportInfo = new int[] {0, 0, 0, 0};


    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    public void resetState() {
        super.resetState();

        // The handle is cleared only when the native delete reports success, so the next
        // `updateRenderInstruction` creates a fresh context; on failure the old handle is kept.
        if(EffectsWrapper.oilpaintingContextDelete(mEffectContext)) {
            mEffectContext = 0;
        } else {
            Log.e("OilPainting", "pizdec a ekel. cannot release context");
        }
        Debug.Warning("cannot release context");
    }

    @Override
    protected synchronized boolean free() {
        return true;
    }

    /**
     * A single thread, so CPU runs of this effect instance execute one after another in submission
     * order.
     */
    protected Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();

    OilPainting(EffectsContext context){
        super(context);
    }

    @Override
    public Task<ImageData> applyAsync(final ImageData source, final ImageData dest, final Map<String, Parameter<?>> params, CancellationToken token) {

        // Checked before the parameters are read, so an already-cancelled call does no work at
        // all.
        if (token != null && token.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Each of these five keys must be present and hold a `NumberParameter`; a missing key
        // throws `NullPointerException` on the caller's thread before any task is created.
        final float sigmaD =  ((NumberParameter)params.get("sigma_d")).getValue().floatValue();
        final float sigmaT =  ((NumberParameter)params.get("sigma_t")).getValue().floatValue();
        final float sigmaG =  ((NumberParameter)params.get("sigma_g")).getValue().floatValue();
        final int maxAngle =  ((NumberParameter)params.get("max_angle")).getValue().intValue();
        final float radius =  ((NumberParameter)params.get("radius")).getValue().floatValue();

        // The token callback only interrupts the instance; the ID is released once, after the
        // native call returns.
        final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
        // `Task.call` with the token runs on `mBackgroundExecutor`; if the token is cancelled
        // before the callable starts, bolts yields a cancelled task instead of running it.
        return Task.call(new Callable<ImageData>() {
            @Override
            public ImageData call() throws Exception {
                // Writes the filtered pixels into dest's buffer in place. `mEffectContext` is read
                // when the callable runs, so it is whatever handle the GL path has set by then.
                EffectsWrapper.oilpainting(source.getByteBuffer(), dest.getByteBuffer(),
                        source.getWidth(), source.getHeight(),
                        source.getWidth(), source.getHeight(),
                        sigmaD, sigmaT, maxAngle, sigmaG, radius, mEffectContext, true, taskIdProvider.start());
                taskIdProvider.stop();
                return dest;
            }
        }, mBackgroundExecutor, token);

    }

    /**
     * Every notification is forwarded to this effect's own observers, but only a change to
     * "amount" rewrites the other parameters.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(getParameter("amount") == observable) {
            // "amount" is treated as a percentage: a value of 50 gives 0.5, and each target below
            // becomes half of its maximum.
            float amount = ((NumberParameter) observable).getValue().floatValue() / 100.0f;
            getParameter("sigma_d").setValue(((NumberParameter)getParameter("sigma_d")).getMaxValue().floatValue() * amount);
            getParameter("sigma_t").setValue(((NumberParameter)getParameter("sigma_t")).getMaxValue().floatValue() * amount);
            // Must run after `sigma_d` is set, because it halves the new `sigma_d` value. Example:
            // `sigma_d` max 10 and amount 50 give `sigma_d` 5 and `sigma_g` 2.5.
            getParameter("sigma_g").setValue(((NumberParameter)getParameter("sigma_d")).getValue().floatValue()/2.0f );
            getParameter("max_angle").setValue(((NumberParameter)getParameter("max_angle")).getMaxValue().floatValue() * amount);
            getParameter("radius").setValue(((NumberParameter)getParameter("radius")).getMaxValue().floatValue() * amount);
        }

        setChanged();
        notifyObservers(observable);
    }

    /**
     * Builds a cached texture node with nearest filtering and edge clamping. Entries 1 and 2 of
     * the float support info are passed around `GL_RGBA`, so they hold meaningful values only
     * after the native query has filled them.
     */
    private CacheNode<GLTexture> cachedNodeForHalfFloatTexture(final Point size, final String name) {
        return CacheNode.nodeForGLTexture(getRenderer().getExecutor(), size,
                getContext().getObjectCache(), name,
                mEffectContextFloatSupportInfo[1],
                GLES20.GL_RGBA,
                mEffectContextFloatSupportInfo[2],
                GLES20.GL_NEAREST,
                GLES20.GL_NEAREST,
                GLES20.GL_CLAMP_TO_EDGE,
                GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Builds the GL node chain and returns a task that finishes once the result texture is bound;
     * when a value is produced it is 100 if bound and 0 if the active instruction is not a blend
     * instruction.
     */
    @Override
    public Task<Number> updateRenderInstruction(ImageData imageData, CancellationToken cancellationToken) {
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Lazy creation: the first GL render, or the first after a successful `resetState`,
        // allocates the native context and queries its float support.
        if(mEffectContext == 0) {
            mEffectContext = EffectsWrapper.oilpaintingContextCreate(0);
            Log.i("Oil Painting", "Context create: " +mEffectContext);
            // If the query returns false the array keeps its previous contents, which are zeros
            // for a new instance, so the byte-buffer path is used.
            if(EffectsWrapper.oilpaintingContextGetFloatSupportInfo(mEffectContext, mEffectContextFloatSupportInfo)) {
                Log.i("Oil Painting", "Half float support: " + mEffectContextFloatSupportInfo[0] + " & " + mEffectContextFloatSupportInfo[3]);
            }
        }

        // Fixed for this whole call; every creator below captures it, so the node chain is built
        // consistently for one texture format.
        final boolean floatSupported = mEffectContextFloatSupportInfo[3] != 0;

        float mipmapFactor = 1.0f;
        // High-end devices render at full size (factor 1). Other devices use a mipmap size two
        // levels below the one `getMipmapLevel` picks for this image.
        if(getContext().getDeviceType() != EffectsContext.DeviceType.HIGH) {
            int level = MipmapEffect.getMipmapLevel(imageData.getSize())-2;
            Point mipmapSize = MipmapEffect.maxFitSize(imageData.getSize(), MipmapEffect.MIPMAP_SIZES[level]);
            float maxSize = (float)Math.max(imageData.getWidth(), imageData.getHeight());
            float mipmapSize2 = (float)Math.max(mipmapSize.x, mipmapSize.y);
            // Ratio of the longer side of the fitted size to the longer side of the image.
            // Example: 4000x3000 fitted to 2000x1500 gives 2000/4000 = 0.5.
            mipmapFactor = mipmapSize2/maxSize;

        }


        // Adding 0.5 before truncation rounds to the nearest pixel: 0.5 × 3001 = 1500.5 becomes
        // 1501.
        final Point size = new Point((int) (mipmapFactor * imageData.getWidth() + 0.5f),
                    (int) (mipmapFactor * imageData.getHeight() + 0.5f));

        // Integer division rounds down, so an odd width such as 1501 becomes 750; the tfm textures
        // use this half size.
        final Point sizeHalf = new Point(size.x/2, size.y/2);


        // In every creator below, baseObjects.get(0) is the node's own output object and
        // dependObjects.get(i) follows the order of inputNodesIn. Reordering an input list
        // therefore breaks the casts.
        final CacheNode smallImage = CacheNode.from(getContext().getObjectCache(),
                /*outputNodesIn*/new ArrayList<Node<?>>() {
                    {
                        // Output is an `ImageData` of the computed size held in the shared object
                        // cache.
                        add(CacheNode.nodeForImageData(getContext(), OilPainting.this, size,
                                CacheNode.SOURCE_NODE, getContext().getObjectCache()));
                    }
                }, /*inputNodesIn*/new ArrayList<Node<?>>() {
                    {
                        add(Node.nodeFor(imageData));
                        add(Node.nodeFor(size));
                    }
                }, /*dataBlockIn*/ new Node.Creator<ImageData>() {
                    @Override
                    public Task<ImageData> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        ImageData imgData = (ImageData) baseObjects.get(0);
                        // Reads the full-size `imageData` captured from the enclosing method, not
                        // `dependObjects`, and scales it into the cached output buffer.
                        imageData.scaleTo(imgData);

                        return Task.forResult(imgData);
                    }
                });

        // Both branches upload `smallImage` into "sourceTexture"; they differ only in that the
        // second catches exceptions and returns them as a failed task.
        final CacheNode texImage = floatSupported
                ? CacheNode.from(getContext().getObjectCache(), /*outputNodesIn*/new ArrayList<Node<?>>() {{
                add(CacheNode.nodeForGLTexture(size, getContext().getObjectCache(), "sourceTexture", getRenderer().getExecutor()));}},
                /*inputNodesIn*/new ArrayList<Node<?>>() {{add(smallImage);}},
                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                    @Override
                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        GLTexture glTexture = (GLTexture) baseObjects.get(0);
                        // Copies the scaled pixels into the texture starting at its origin.
                        glTexture.updateSubRegion(0, 0, (ImageData)dependObjects.get(0), GLES20.GL_LINEAR);
                        return Task.forResult(glTexture);
                    }
                })

                : CacheNode.from(getContext().getObjectCache(), /*outputNodesIn*/new ArrayList<Node<?>>() {{
                add(CacheNode.nodeForGLTexture(size, getContext().getObjectCache(), "sourceTexture", getRenderer().getExecutor()));}},
                /*inputNodesIn*/Arrays.<Node<?>>asList(smallImage),
                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                    @Override
                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        try {
                            GLTexture glTexture = (GLTexture) baseObjects.get(0);
                            glTexture.updateSubRegion(0, 0, (ImageData) dependObjects.get(0), GLES20.GL_LINEAR);
                            return Task.forResult(glTexture);
                        } catch (Exception e) {
                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                            e.printStackTrace();
                            return Task.forError(e);
                        }
                    }
                });

        // Produces the half-size "tfm" texture, read by every later pass. With float support it
        // uses a half-float texture and a half-float scratch texture; otherwise it uses an
        // ordinary texture plus the CPU pixels of `smallImage`.
        final CacheNode tfmImage = CacheNode.from(getContext().getObjectCache(),
                /*outputNodesIn*/new ArrayList<Node<?>>() {{
                    if (floatSupported) {
                        add (cachedNodeForHalfFloatTexture(sizeHalf,"tfmTexture"));
                    } else {
                        add(CacheNode.nodeForGLTexture(sizeHalf, getContext().getObjectCache(), "tfmTexture", getRenderer().getExecutor()));
                    }
                }},
                /*inputNodesIn*/Arrays.<Node<?>>asList(
                        texImage,
                        Node.nodeFor(new HashMap<String, Parameter<?>>() {{put("sigma_d", getParameter("sigma_d"));}}),
                        floatSupported? cachedNodeForHalfFloatTexture(sizeHalf, "tmpFloatTexture") : smallImage
                ),
                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                    @Override
                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        try {
                            GLTexture tfmTexture = (GLTexture) baseObjects.get(0);
                            GLTexture glTexture = (GLTexture) dependObjects.get(0);
                            Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) dependObjects.get(1);
                            ByteBuffer bb = null;
                            // Exactly one of the two native inputs is set: a scratch texture id
                            // with float support, or a pixel buffer (`bb`) without it. The unused
                            // one stays 0 or null.
                            final int tmpTexture = floatSupported? ((GLTexture) dependObjects.get(2)).textureLocation : 0;

                            if(!floatSupported) {
                                ImageData imgData = (ImageData) dependObjects.get(2);
                                bb = imgData.getByteBuffer();
                            }

                            float sigmaD1 = ((NumberParameter) params.get("sigma_d")).getValue().floatValue();

                            // On cancellation the output texture is returned as it stands, so the
                            // node completes normally instead of failing or cancelling.
                            if (token != null && token.isCancellationRequested()) {
                                return Task.forResult(tfmTexture);
                            }

                            // The token only interrupts the instance; the ID is released once,
                            // after the call.
                            final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
                            final int taskId = taskIdProvider.start();
                            // Width and height come from the full-size source texture, not from
                            // the half-size tfm output.
                            EffectsWrapper.oilpaintingTfm(bb,glTexture.getWidth(), glTexture.getHeight(),
                                    glTexture.textureLocation, tfmTexture.textureLocation, tmpTexture,
                                    sigmaD1, mEffectContext, true, taskId);

                            taskIdProvider.stop();
                            return Task.forResult(tfmTexture);
                        } catch (Exception e) {
                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                            e.printStackTrace();
                            return Task.forError(e);
                        }
                    }
                });

        // Full-size pass that reads the source texture and the tfm texture and writes
        // "stGaussTexture", with `sigma_t` and `max_angle` as parameter dependencies.
        final CacheNode stGaussTexture = CacheNode.from(getContext().getObjectCache(),
                /*outputNodesIn*/new ArrayList<Node<?>>() {{add(CacheNode.nodeForGLTexture(size, getContext().getObjectCache(), "stGaussTexture", getRenderer().getExecutor()));}},
                /*inputNodesIn*/Arrays.<Node<?>>asList(
                        texImage,
                        tfmImage,
                        Node.nodeFor(new HashMap<String, Parameter<?>>() {{put("sigma_t", getParameter("sigma_t"));put("max_angle", getParameter("max_angle") ); }} )
                ),
                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                    @Override
                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        try {
                            GLTexture glTexture = (GLTexture) baseObjects.get(0);
                            GLTexture sourceTexture = (GLTexture) dependObjects.get(0);
                            GLTexture tfmTexture = (GLTexture) dependObjects.get(1);
                            Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) dependObjects.get(2);

                            float sigmaT = ((NumberParameter) params.get("sigma_t")).getValue().floatValue();
                            float maxAngle = ((NumberParameter) params.get("max_angle")).getValue().floatValue();

                            // Same cancellation rule as the tfm pass: the unchanged output texture
                            // is handed on.
                            if (token != null && token.isCancellationRequested()) {
                                return Task.forResult(glTexture);
                            }


                            // The token only interrupts the instance; the ID is released once,
                            // after the call.
                            final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
                            final int taskId = taskIdProvider.start();
                            EffectsWrapper.oilpaintingStGauss(sourceTexture.getWidth(), sourceTexture.getHeight(),
                                    sourceTexture.textureLocation, glTexture.textureLocation, tfmTexture.textureLocation,
                                    sigmaT, maxAngle, mEffectContext, true, taskId);
                            taskIdProvider.stop();

                            return Task.forResult(glTexture);
                        } catch (Exception e) {
                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                            e.printStackTrace();
                            return Task.forError(e);
                        }
                    }
                });

        // Full-size pass that reads the stGauss result and the tfm texture and writes
        // "shockTexture", driven by `sigma_g` and `radius`.
        final CacheNode shockTexture = CacheNode.from(getContext().getObjectCache(),
                /*outputNodesIn*/new ArrayList<Node<?>>() {{add(CacheNode.nodeForGLTexture(size, getContext().getObjectCache(), "shockTexture", getRenderer().getExecutor()));}},
                /*inputNodesIn*/Arrays.<Node<?>>asList(
                        stGaussTexture,
                        tfmImage,
                        Node.nodeFor(new HashMap<String, Parameter<?>>() {{put("sigma_g", getParameter("sigma_g"));
                            put("radius", getParameter("radius") );
                        }})
                ),
                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                    @Override
                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                        try {
                            GLTexture glTexture = (GLTexture) baseObjects.get(0);
                            GLTexture sourceTexture = (GLTexture) dependObjects.get(0);
                            GLTexture tfmTexture = (GLTexture) dependObjects.get(1);
                            Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) dependObjects.get(2);

                            float sigmaG = ((NumberParameter) params.get("sigma_g")).getValue().floatValue();;
                            float radius = ((NumberParameter) params.get("radius")).getValue().floatValue();

                            // A cancelled request returns the output texture untouched rather than
                            // a cancelled task.
                            if (token != null && token.isCancellationRequested()) {
                                return Task.forResult(glTexture);
                            }

                            // The token only interrupts the instance; the ID is released once,
                            // after the call.
                            final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
                            final int taskId = taskIdProvider.start();
                            EffectsWrapper.oilpaintingShock(sourceTexture.getWidth(), sourceTexture.getHeight(),
                                    sourceTexture.textureLocation, glTexture.textureLocation, tfmTexture.textureLocation,
                                    sigmaG, radius, mEffectContext, true, taskId);
                            taskIdProvider.stop();
                            return Task.forResult(glTexture);
                        } catch (Exception e) {
                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                            e.printStackTrace();
                            return Task.forError(e);
                        }
                    }
                });


        // Index 0 of the used nodes is the source texture and index 1 is the final result; the use
        // block below relies on this order when it reads `data.get(1)`.
        return CacheNode.useNodes(Arrays.<Node<?>>asList(
                        texImage,
                        CacheNode.from(getContext().getObjectCache(),
                                /*outputNodesIn*/new ArrayList<Node<?>>() {{add(CacheNode.nodeForGLTexture(size, getContext().getObjectCache(), "resultTexture", getRenderer().getExecutor()));}},
                                /*inputNodesIn*/Arrays.<Node<?>>asList(
                                        shockTexture,
                                        tfmImage,
                                        Node.nodeFor(new HashMap<String, Parameter<?>>() {{put("sigma_t", getParameter("sigma_t"));}})
                                ),
                                /*dataBlockIn*/ new Node.Creator<GLTexture>() {
                                    @Override
                                    public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token) {
                                        try {
                                            GLTexture glTexture = (GLTexture) baseObjects.get(0);
                                            GLTexture sourceTexture = (GLTexture) dependObjects.get(0);
                                            GLTexture tfmTexture = (GLTexture) dependObjects.get(1);
                                            Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) dependObjects.get(2);
                                            // Only `sigma_t` is declared as a dependency of this
                                            // last pass, because its angle is fixed at 90 below.
                                            float sigmaT1 = ((NumberParameter) params.get("sigma_t")).getValue().floatValue();

                                            if (token != null && token.isCancellationRequested()) {
                                                return Task.forResult(glTexture);
                                            }


                                            // The token only interrupts the instance; the ID is released once,
                                            // after the call.
                                            final EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
                                            final int taskId = taskIdProvider.start();

                                            // Reuses the stGauss native routine on the shock
                                            // output, with `sigma_t` and a fixed 90 instead of the
                                            // `max_angle` parameter.
                                            EffectsWrapper.oilpaintingStGauss(sourceTexture.getWidth(), sourceTexture.getHeight(),
                                                    sourceTexture.textureLocation, glTexture.textureLocation, tfmTexture.textureLocation,
                                                    sigmaT1, 90.0f, mEffectContext, true, taskId);

                                            taskIdProvider.stop();

                                            return Task.forResult(glTexture);
                                        } catch (Exception e) {
                                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                                            e.printStackTrace();
                                            return Task.forError(e);
                                        }
                                    }
                                })
                ),
                new NodesUseBlock<GLTexture, Number>() {

                    @Override
                    public Task<Number> useBlock(final List<GLTexture> data, CancellationToken token) {
                        // Binding waits until the renderer has been prepared for this effect, and
                        // runs only if that preparation succeeds.
                        return getContext().getRenderer().prepareForEffect(OilPainting.this).onSuccess(new Continuation<Object, Number>() {
                            @Override
                            public Number then(Task<Object> task) {

                                // Only a blend instruction gets the result; with any other active
                                // instruction nothing is bound and 0 is returned.
                                if (getContext().getRenderer().getActiveRenderInstructions() instanceof GLBlendInstruction) {
                                    GLBlendInstruction instruction = ((GLBlendInstruction) getContext().getRenderer().getActiveRenderInstructions());
                                    instruction.quadTextureAtIndex(1).setTexture(data.get(1));  //blend instruction
                                    // Marks the vertexes for refresh so the blend instruction is
                                    // updated after its texture changes.
                                    instruction.setNeedUpdateVertexes();
                                    return 100;
                                }
                                return 0;
                            }
                        });
                    }
                }, cancellationToken);
    }


    /**
     * Rebuilt from a `Parcel`; `mEffectContext` starts at 0, so the next `updateRenderInstruction`
     * creates a new native context.
     */
    protected OilPainting(Parcel in) {
        super(in);
    }
}
