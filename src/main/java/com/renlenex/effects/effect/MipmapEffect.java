/*
 * Base for effects rendered progressively at growing resolutions. `updateRenderInstruction` picks
 * the next size from `getMipmapLevels` and builds two cache nodes. The first holds the source
 * scaled to that size. The second holds the effect applied to it through `applyAsync`/`apply`. The
 * result is then uploaded into the renderer's texture, and the blend instruction is configured.
 * Parameters are split once into GL parameters (fade and blend mode, applied by GPU blending) and
 * image parameters, where those two are forced to neutral values. Changing other parameters or
 * resetting state restarts progression at level 0. The `Bitmap` overload instead runs the effect
 * and then blends natively on the CPU.
 */
package com.renlenex.effects.effect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.cache.CacheNode;
import com.renlenex.effects.cache.Hash;
import com.renlenex.effects.cache.Node;
import com.renlenex.effects.cache.NodesUseBlock;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLQuadInstruction;
import com.renlenex.effects.renderer.GLRenderer;
import com.renlenex.effects.utils.BlendMode;
import com.renlenex.effects.utils.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.microedition.khronos.opengles.GL10;

public abstract class MipmapEffect extends Effect {

    private static final int SMALL_END_INDEX = 3;
    private static final int MEDIUM_END_INDEX = 6;
    /**
     * Square candidate sizes in 256-pixel steps from 512 to 4096. Remote configuration refers to
     * them by index.
     */
    public static final Point[] MIPMAP_SIZES = new Point[]{
            new Point(512, 512), new Point(768, 768), new Point(1024, 1024),
            new Point(1280, 1280), new Point(1536, 1536), new Point(1792, 1792),
            new Point(2048, 2048), new Point(2304, 2304), new Point(2560, 2560),
            new Point(2816, 2816), new Point(3072, 3072), new Point(3328, 3328),
            new Point(3584, 3584), new Point(3840, 3840), new Point(4096, 4096)
    };

    private static final List<Point> SMALL_IMAGE_MIPMAP_LEVELS = new ArrayList<Point>() {{
        add(MIPMAP_SIZES[0]);
        add(MIPMAP_SIZES[2]);
    }};

    private static final List<Point> MEDIUM_IMAGE_MIPMAP_LEVELS = new ArrayList<Point>() {{
        add(MIPMAP_SIZES[1]);
        add(MIPMAP_SIZES[4]);
    }};

    private static final List<Point> LARGE_IMAGE_MIPMAP_LEVELS = new ArrayList<Point>(MEDIUM_IMAGE_MIPMAP_LEVELS);

    private Map<String, Parameter<?>> mGlParams;
    private Map<String, Parameter<?>> mImageParams;

    /**
     * Index of the level last uploaded to the GL texture. It is written only after a successful
     * upload, so each call advances one level past it.
     */
    private int mLastIndex;
    /**
     * When set, the next `updateRenderInstruction` starts again from level 0.
     */
    private boolean mNeedUpdateBuffer;

    MipmapEffect(EffectsContext context) {
        super(context);
        setNeedUpdateBuffer();
    }

    protected MipmapEffect(Parcel in) {
        super(in);
    }

    /**
     * Returns the first FADE-typed parameter among the GL parameters as an integer percentage, or
     * 0 if there is none.
     */
    protected int getFadeValue() {
        int fade = 0;
        for (Map.Entry<String, Parameter<?>> entry : getGlParams().entrySet()) {
            Parameter<?> param = entry.getValue();

            if (Parameter.FADE.equals(param.getParameterType())) {
                fade = ((NumberParameter) param).getValue().intValue();
                break;
            }
        }
        return fade;
    }

    private void setNeedUpdateBuffer() {
        mLastIndex = 0;
        mNeedUpdateBuffer = true;
    }

    protected abstract void apply(ImageData source, ImageData destination, Map<String, Parameter<?>> effectParams,
                                  CancellationToken cancellationToken, EffectsWrapper.NativeTaskIDProvider taskIdProvider);

    @Override
    public Task<ImageData> applyAsync(final ImageData source, final ImageData destination,
                                      final Map<String, Parameter<?>> effectParams, final CancellationToken token) {
        // Runs the subclass's `apply` on the effect executor, honouring the token. It stops the
        // native task-ID provider afterwards and yields the same `destination` object.
        return Task.call(new Callable<ImageData>() {
            @Override
            public ImageData call() {
                EffectsWrapper.NativeTaskIDProvider taskIdProvider = new EffectsWrapper.NativeTaskIDProvider(token);
                apply(source, destination, effectParams, token, taskIdProvider);
                taskIdProvider.stop();
                return destination;
            }
        }, getContext().getEffectExecutor(), token);
    }
    @Override
    public Task<Bitmap> applyAsync(final Bitmap source, final Bitmap destination,
                                   final Map<String, Parameter<?>> effectParams,
                                   final CancellationToken token) {
        // A null or recycled source or destination short-circuits to a completed task with a null
        // result.
        Task<Bitmap> outTask = Task.forResult((Bitmap) null);
        if (source == null || source.isRecycled() || destination == null || destination.isRecycled())
            return outTask;
        final Point imageSize = new Point(source.getWidth(), source.getHeight());
        // The effect works on a mutable copy of the source, so the caller's bitmap is not written.
        // The effect output goes into a separate byte buffer of the same size and channel count.
        final ImageData sourceImageData = new ImageData(source.copy(source.getConfig(), true));
        final ImageData destImageData = new ImageData(source.getWidth(), source.getHeight(),
                sourceImageData.getChannels(), Image.DataType.BUF);

        return applyAsync(sourceImageData, destImageData,
                effectParams, token).onSuccess(new Continuation<ImageData, Bitmap>() {
            @Override
            public Bitmap then(Task<ImageData> task) throws Exception {
                Parameter<?> blendmodeParam = getParameter("blendmode");
                int blendmode = 0;
                if (blendmodeParam != null) {
                    blendmode = ((EnumParameter) blendmodeParam).getIndex();
                }

                ImageData mask = null;

                if (getContext().getRenderer() != null && getContext().getRenderer().getMaskBitmap() != null) {
                    mask = new ImageData(getContext().getRenderer().getMaskBitmap());
                }
                EffectsWrapper.NativeTaskIDProvider taskIdProvider =
                        new EffectsWrapper.NativeTaskIDProvider(token);
                // Blends the effect output in `destImageData` over the source copy, using the
                // optional renderer mask, blend mode index and fade. The result is written back
                // into `destImageData`, which serves as both input and output.
                EffectsWrapper.blending(sourceImageData.getByteBuffer(), destImageData.getByteBuffer(),
                        mask != null ? mask.getByteBuffer() : null, destImageData.getByteBuffer(),
                        imageSize.x, imageSize.y, premultiplySource(), copySourceAlpha(),
                        premultiplyDest(), blendmode, getFadeValue(), true, taskIdProvider.start());

                taskIdProvider.stop();
                // The destination bitmap can be recycled while the task runs. In that case nothing
                // is copied and the result is null; the buffers are released either way.
                final boolean recycled = destination == null || destination.isRecycled();
                if (!recycled) {
                    destImageData.copyTo(destination);
                }
                if (mask != null) {
                    mask.release();
                }
                sourceImageData.release();
                destImageData.release();
                return recycled ? null : destination;
            }
        }, getContext().getEffectExecutor(), token);
    }

    @Override
    public Task<Number> updateRenderInstruction(final ImageData source, CancellationToken token) {
        Debug.Warning("Updaterenderinstructionsstart");
        final GLRenderer renderer = getContext().getRenderer();

        final Point sourcePoint = new Point(source.getWidth(), source.getHeight());
        final List<Point> levels = getMipmapLevels(sourcePoint);
        // Advances one level past the last uploaded one, clamped to the valid range. With levels
        // of size 2 and `mLastIndex` 1, the index stays at 1.
        int index = Math.min(levels.size() - 1, Math.max(0, mLastIndex + 1));
        if (mNeedUpdateBuffer) {
            mNeedUpdateBuffer = false;
            index = 0;
        }
        final int finalIndex = index;
        final Point mipmapSize = levels.get(index);
        // First fits the source inside the largest level, then inside the current one, preserving
        // aspect ratio. For example, 4000x3000 with levels [768x768, 4000x3000] gives 4000x3000,
        // then 768x576.
        final Point fitSize = maxFitSize(maxFitSize(sourcePoint, levels.get(levels.size() - 1)), mipmapSize);
        // The scaled source buffer is keyed by the level index, so each level has its own cache
        // entry. It is filled by scaling the original source into the buffer of size `fitSize`.
        CacheNode<ImageData> sourceBufferNode = CacheNode.from(getContext().getObjectCache(), new ArrayList<Node<?>>() {{
                    add(CacheNode.nodeForImageData(getContext(), MipmapEffect.this, fitSize,
                            CacheNode.SOURCE_NODE, MipmapEffect.this.getContext().getObjectCache()));
                }},
                new ArrayList<Node<?>>() {{
                    add(Node.nodeFor(Hash.with(finalIndex)));
                }},
                new Node.Creator<ImageData>() {
                    @Override
                    public Task<ImageData> create(List<Object> buffers, List<Object> inputs, CancellationToken token) {
                        if (token.isCancellationRequested()) {
                            return Task.cancelled();
                        }
                        Debug.Warning("Updaterenderinstrution ORIGINAL SCALE");
                        final ImageData dest = (ImageData) buffers.get(0);
                        source.scaleTo(dest);
                        return Task.forResult(dest);
                    }
                });
        sourceBufferNode.name = "mipmap source buffer for index";
        // Only image parameters feed the effect node's key. Changing fade or blend mode therefore
        // reuses the cached effect buffer and only changes GL blending.
        final CacheNode<ImageData> effectBufferNode = getEffectNode(fitSize, sourceBufferNode, Node.nodeFor(getImageParams()), renderer.getExecutor());
        return token.isCancellationRequested()
                ? Task.cancelled()
                : CacheNode.useNodes(new ArrayList<Node<?>>() {{
            add(effectBufferNode);
        }}, new NodesUseBlock<ImageData, Number>() {
            @Override
            public Task<Number> useBlock(List<ImageData> buffers, CancellationToken token) {
                return Task.forResult((Object) null).continueWithTask(new Continuation<Object, Task<Number>>() {
                    @Override
                    public Task<Number> then(Task<Object> task) {
                        return getContext().getRenderer().prepareForEffect(MipmapEffect.this)
                                .onSuccess(new Continuation<Object, Number>() {
                                    @Override
                                    public Number then(Task<Object> task) throws Exception {
                                        Debug.Warning("Updaterenderinstrution USENODES");
                                        GLTexture dataTexture = getRenderer().getDest(getRenderer().getSource().getWidth(),
                                                getRenderer().getSource().getHeight());

                                        final ImageData destinationData = buffers.get(0);
                                        // Nearest filtering is used when the fitted image does not
                                        // fill the texture exactly. Linear filtering is used when
                                        // the sizes match.
                                        boolean needPMSampler = fitSize.x != dataTexture.getWidth() || fitSize.y != dataTexture.getHeight();
                                        dataTexture.updateSubRegion(0, 0, destinationData,
                                                needPMSampler ? GL10.GL_NEAREST : GL10.GL_LINEAR);

                                        final GLBlendInstruction instruction = (GLBlendInstruction) renderer.getActiveRenderInstructions();
                                        // Fade is stored as a 0–1 factor on the blend instruction,
                                        // so 50 becomes 0.5.
                                        instruction.blendFade = MipmapEffect.this.getFadeValue() / 100f;
                                        EnumParameter blendmodeParam = (EnumParameter) getParameter("blendmode");
                                        // The blend mode is applied only if the blendmode
                                        // parameter lies among the GL parameters. Its enum index
                                        // maps directly onto the `BlendMode` ordinal.
                                        if (blendmodeParam != null && getGlParams().containsValue(blendmodeParam)) {
                                            instruction.setBlendMode(BlendMode.values()[blendmodeParam.getIndex()]);
                                        }
                                        GLQuadInstruction.GLQuadTexture source = instruction.quadTextureAtIndex(1);
                                        // Only the top-left `fitSize` region of the texture holds
                                        // data. These limits set the quad's texture coordinates so
                                        // that only this region is sampled. For example, 768 of
                                        // 1024 gives 0.75.
                                        float xLimit = fitSize.x / (float) dataTexture.getWidth();
                                        float yLimit = fitSize.y / (float) dataTexture.getHeight();
                                        float[] texCoordinates = source.getTexCoords();
                                        texCoordinates[0] = xLimit;
                                        texCoordinates[1] = yLimit;
                                        texCoordinates[2] = xLimit;
                                        texCoordinates[5] = yLimit;
                                        source.setNeedsUpdate();
                                        instruction.setPremultiplyDest(premultiplyDest());
                                        instruction.setPremultiplySource(premultiplySource());
                                        instruction.setCopySourceAlpha(copySourceAlpha());
                                        mLastIndex = finalIndex;
                                        Debug.Warning("Updaterenderinstrution USENODES END");
                                        // Progress is reported as a percentage of the finest level
                                        // reached.
                                        return getPercent(finalIndex, 0, (levels.size() - 1));
                                    }
                                });
                    }
                }, renderer.getExecutor(), token);
            }
        }, token);
    }

    /**
     * Orders two points by area (x times y), not by individual sides.
     */
    private int compare(Point lPoint, Point rPoint) {
        return ((lPoint.x * lPoint.y) > (rPoint.x * rPoint.y))
                ? 1 : ((lPoint.x * lPoint.y) < (rPoint.x * rPoint.y))
                ? -1 : 0;
    }

    @SuppressWarnings("unchecked")
    public List<Point> getMipmapLevels(Point source) {

        List<Point> result;
        // Classifies the image by area: up to 1280² is small, up to 2048² is medium, anything
        // larger is large. It then reads a list of size indices for that class from the "mipmap"
        // key path. A negative index means full source size.
        List<Number> remoteMipmap = (List<Number>) getValueForKeyPath(new String[]{"mipmap",
                (compare(source, MIPMAP_SIZES[SMALL_END_INDEX]) <= 0 ? ImageType.SMALL :
                        compare(source, MIPMAP_SIZES[MEDIUM_END_INDEX]) <= 0 ? ImageType.MEDIUM :
                                ImageType.LARGE).toString()});
        if (remoteMipmap != null) {
            result = new ArrayList<Point>();
            for (Number mipmapIndex : remoteMipmap) {
                int index = mipmapIndex.intValue();
                result.add(index >= 0 ? MIPMAP_SIZES[index] : null);
            }
        } else {
            result = new ArrayList<Point>();
            // Without remote configuration, low-end devices start at 512 and other devices at 768.
            // Both then finish at full size.
            switch (getContext().getDeviceType()) {
                default:
                    result.add(MIPMAP_SIZES[1]);
                    result.add(null);
                    break;
                case LOW:
                    result.add(MIPMAP_SIZES[0]);
                    result.add(null);
                    break;
            }
        }
        // A null entry stands for the full source size
        int nullIndex = result.indexOf(null);
        if (nullIndex >= 0) {
            // Only the first null is replaced, by a copy of the source size.
            result.set(nullIndex, new Point(source));
        }
        // Removes duplicate sizes while keeping their order. This matters when the full source
        // size equals a listed size.
        return new ArrayList<Point>(new LinkedHashSet<Point>(result));
    }

    @Override
    protected Map<String, Parameter<?>> getDefaultParameters() {
        Map<String, Parameter<?>> params = super.getDefaultParameters();
        // Splits the parameters into the GL and image maps the first time defaults are built.
        splitParams(params);
        return params;
    }

    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        // Changes to fade or blend mode only affect GPU blending, so the buffers are kept. Any
        // other parameter change restarts at level 0. Observers are notified in both cases.
        if (!getGlParams().containsValue(observable)) {
            setNeedUpdateBuffer();
        }
        notifyObservers(observable);
    }

    /**
     * Returns a neutral replacement for parameters handled by GL blending: fade 0 or blend mode 0.
     * Returns null for all others.
     */
    private Parameter<?> forceValue(Parameter<?> param, String name) {
        if (Parameter.FADE.equals(param.getParameterType())) {
            return Parameter.parameterFade(0);
        } else if (Parameter.BLEND_MODE.equals(param.getParameterType())) {
            return Parameter.parameterBlendmode(0);
        }
        return null;
    }


    /**
     * Runs only once, while `mGlParams` is null. Later calls ignore their argument, so the split
     * reflects the parameter set present at that time.
     */
    private void splitParams(Map<String, Parameter<?>> params) {
        if (mGlParams == null) {
            mGlParams = new HashMap<String, Parameter<?>>();
            mImageParams = new HashMap<String, Parameter<?>>();
            for (Map.Entry<String, Parameter<?>> entry : params.entrySet()) {
                String name = entry.getKey();
                Parameter<?> param = entry.getValue();
                Parameter<?> defaultParam;
                // Fade and blend-mode entries are kept live in the GL map and neutralised in the
                // image map. This way the CPU effect pass neither fades nor blends, because the GL
                // instruction does it.
                if ((defaultParam = forceValue(param, name)) != null) {
                    mImageParams.put(name, defaultParam);
                    mGlParams.put(name, param);
                } else {
                    mImageParams.put(name, param);
                }
            }
        }
    }

    private Map<String, Parameter<?>> getGlParams() {
        splitParams(getParameters());
        return mGlParams;
    }

    private Map<String, Parameter<?>> getImageParams() {
        splitParams(getParameters());
        return mImageParams;
    }

    private CacheNode<ImageData> getEffectNode(final Point size, final Node<ImageData> sourceBufferNode,
                                               final Node<Map<String, Parameter<?>>> paramsNode, Executor executor) {
        // The effect output is keyed by the scaled source node, the image parameters and the
        // concrete class. Different effect subclasses therefore never share a cached result.
        CacheNode<ImageData> effectBufferNode = CacheNode.from(getContext().getObjectCache(),
                new ArrayList<Node<?>>() {{
                    add(CacheNode.nodeForImageData(getContext(), MipmapEffect.this, size,
                            CacheNode.DESTINATION_NODE, getContext().getObjectCache()));
                }},
                new ArrayList<Node<?>>() {{
                    add(sourceBufferNode);
                    add(paramsNode);
                    add(CacheNode.nodeFor(MipmapEffect.this.getClass()));
                }},
                new Node.Creator<ImageData>() {
                    @Override
                    public Task<ImageData> create(List<Object> buffers, List<Object> inputs, CancellationToken token) {
                        if (token.isCancellationRequested()) {
                            return Task.cancelled();
                        }
                        // `inputs.get(0)` is the value of the scaled source node, the first entry
                        // in the inputs list above.
                        final ImageData effectSourceBuffer = (ImageData) inputs.get(0);
                        final ImageData effectDestBuffer = (ImageData) buffers.get(0);
                        return applyAsync(effectSourceBuffer, effectDestBuffer, getImageParams(), token);
                    }
                });
        effectBufferNode.name = "mipmap effect buffer";
        return effectBufferNode;
    }

    private boolean isMipmapLevelSupported(int width, int height, int mipmapLevel) {
        return true;
    }

    @Override
    protected boolean free() {
        return true;
    }

    /**
     * The three flags read booleans from the default JSON and are true when the key is absent.
     */
    @SuppressWarnings("unchecked")
    private boolean premultiplySource() {
        Boolean bool = (Boolean) getDefaultJsonObject().get("premultiplySource");
        return bool == null || bool.booleanValue();
    }

    @SuppressWarnings("unchecked")
    private boolean premultiplyDest() {
        Boolean bool = (Boolean) getDefaultJsonObject().get("premultiplyDest");
        return bool == null || bool.booleanValue();
    }

    @SuppressWarnings("unchecked")
    private boolean copySourceAlpha() {
        Boolean bool = (Boolean) getDefaultJsonObject().get("copySourceAlpha");
        return bool == null || bool.booleanValue();
    }

    @Override
    public void resetState() {
        super.resetState();
        // After a reset, the next render begins again from the smallest level.
        setNeedUpdateBuffer();
    }

    /**
     * Weights each level by 4^i, since area quadruples as the side doubles, and returns the
     * cumulative share up to the given index. For levels 0–2 the weights are 1, 4 and 16, summing
     * to 21. The results are 5 for index 0, 24 for index 1 and 100 for index 2.
     */
    private int getPercent(int index, int start, int end) {
        double percent = 0;
        double sum = 0;
        for (int i = start; i <= end; i++) {
            long area = 1L << (i * 2);
            percent += index >= i ? (double) area : 0;
            sum += area;
        }
        return (int) (percent * 100 / sum + 0.5);
    }

    /**
     * Scales the source to fit inside the destination, keeping aspect ratio and rounding to the
     * nearest pixel. A scale of 0.99 or more returns the source point itself, which also covers
     * enlargement. For example, 4000x3000 into 1024x1024 has scale 0.256, giving 1024x768.
     */
    public static Point maxFitSize(Point source, Point destination) {
        float scale = Math.min(destination.x / (float) source.x, destination.y / (float) source.y);
        return scale >= 0.99
                ? source
                : new Point((int) (source.x * scale + 0.5), (int) (scale * source.y + 0.5));
    }

    /**
     * Returns the index of the smallest size whose side is at least the longer image side. For
     * example, 1000x600 gives 2 (1024). Anything beyond 4096 returns `MIPMAP_SIZES.length`.
     */
    public static int getMipmapLevel(Point size) {
        int level = 0;
        int m = Math.max(size.x, size.y);
        while (level < MIPMAP_SIZES.length && MIPMAP_SIZES[level].x < m) {
            level++;
        }
        return level;
    }

    private enum ImageType {

        /**
         * The string values form the last segment of the "mipmap" key path used in
         * `getMipmapLevels`.
         */
        SMALL("small"), MEDIUM("medium"), LARGE("large");

        @Override
        public final String toString() {
            return value;
        }

        private String value;

        ImageType(String value) {
            this.value = value;
        }
    }
}
