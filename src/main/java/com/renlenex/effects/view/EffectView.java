/*
 * Hosts a GL rendering view inside a frame layout and shows a source image with an effect applied
 * to it in repeated steps. Changes to the image or the effect, and each render step, go through
 * one serialized task chain, mostly on the GL view's executor. apply() cancels the previous run
 * and renders the effect step by step until it reports progress 100, posting each step's progress
 * to listeners. A pending save request reads the rendered texture back into a Bitmap once progress
 * completes. The view also maps points between view space and a 0..100 content space, keeps a mask
 * buffer, and in debug mode draws text lines and per-level timings over the picture.
 */
package com.renlenex.effects.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.FrameLayout;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.effect.MipmapEffect;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.parameter.NumberParameter;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.renderer.GLBlendInstruction;
import com.renlenex.effects.renderer.GLRenderInstruction;
import com.renlenex.effects.renderer.GLView;
import com.renlenex.effects.utils.BlendMode;
import com.renlenex.effects.utils.Debug;
import com.renlenex.effects.utils.MathUtils;
import com.renlenex.effects.utils.Transform2D;
import com.renlenex.effects.utils.gles2.GLHelper;
import com.renlenex.effects.utils.gles2.GLUExt;
import com.renlenex.effects.utils.listeners.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * This class is EffectView which provides opengl rendering window for effects
 */
@SuppressWarnings("unused")
public class EffectView extends FrameLayout implements Observer {

    /**
     * Seconds between consecutive progress posts, changed only on the UI thread through
     * Task.UI_THREAD_EXECUTOR and cleared when progress 0 is posted.
     */
    public static final List<Float> resultList = new ArrayList<>();
    /**
     * Same per-step seconds as resultList, but added directly on the posting thread, so it uses a
     * synchronized wrapper.
     */
    public static final List<Float> list = Collections.synchronizedList(new ArrayList<Float>());
    /**
     * Longest-side cap for LOW devices; non-HIGH devices that are not LOW use the 2048 cap, and
     * HIGH devices are not scaled at all.
     */
    private static final int MAX_IMAGE_SIDE_FOR_LOW_DEVICES = 1536;
    private static final int MAX_IMAGE_SIDE_FOR_OTHER = 2048;
    /**
     * Text size in sp; the constructor converts it to pixels, and that value also serves as the
     * line height of the overlay.
     */
    private static final int DEBUG_TEXT_SIZE = 10;
    /**
     * Static scratch objects, so all instances share them; they are only touched inside runnables
     * handed to the GL view.
     */
    private static PointF tmpCalcPoint = new PointF();
    private static RectF tmpCalcRect = new RectF();
    /**
     * Effect name mapped to render time in ms, keyed by mipmap sample size or step index; created
     * only when debug is on.
     */
    public Map<String, SparseArray<Long>> timings;
    /**
     * Written from the texture-upload continuation and from setImageData, and read in apply(),
     * possibly on different threads, hence volatile.
     */
    private volatile boolean imageReadyForProcessing = false;
    private EffectsContext mEffectContext;
    private final ProgressData mProgressData;
    private final GLView mGlView;
    private Effect mEffect = null;
    private ImageData sourceImage;
    private List<ProgressListener> progressListeners;
    public ProgressListener progressListener;
    /**
     * Stays false until the first addDebugInfo call, so draw() skips the overlay until there is
     * text.
     */
    private boolean infoUpdated;
    /**
     * Per side, each text line mapped to its color in insertion order; a repeated line keeps its
     * first position and takes the newest color.
     */
    private Map<TextSide, Map<String, Integer>> infoStringList;
    private int debugTextSizeSp;
    private TextPaint rightTextPaint;
    private TextPaint leftTextPaint;
    private Handler debugMessageHandler;
    /**
     * Size of the bitmap as passed in, before any downscale, so requestDestinationImageAsync can
     * scale the result back up.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Time of the previous progress post, used for the per-step seconds.
     */
    private long lastTick;
    private long lastIndexStartTime;
    private long lastIndexEndTime;
    /**
     * Number of render steps finished since the last apply(); used as the mipmap level index for
     * timings.
     */
    private int index;
    /**
     * Token of the render run in flight; cancelApplying() cancels it.
     */
    private CancellationTokenSource mLastEffectCancellationToken;
    /**
     * Pending request for the rendered bitmap, completed by save() or failed or cancelled by
     * renderEffect; null when none is pending.
     */
    private Task<Bitmap>.TaskCompletionSource mSaveTaskCompletionSource;
    /**
     * Tail of the serialized work chain; each queued callable starts only after the previous entry
     * has finished, whatever its outcome.
     */
    private Task<Object> mQueueLastTask;

    public EffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGlView = new GLView(context);
        addView(mGlView);
        // The chain starts from a completed task, so the first queued work can run at once.
        mQueueLastTask = Task.forResult((Object) null);
        mProgressData = new ProgressData();
        progressListeners = new ArrayList<ProgressListener>();
        infoUpdated = false;
        // ViewGroups skip their own drawing by default; this keeps draw() being called so the
        // debug overlay can be painted.
        setWillNotDraw(false);
        if (Debug.isDebugOn()) {
            infoStringList = new LinkedHashMap<TextSide, Map<String, Integer>>();
            infoStringList.put(TextSide.LEFT, new LinkedHashMap<String, Integer>());
            infoStringList.put(TextSide.RIGHT, new LinkedHashMap<String, Integer>());
            // 10 sp converted to pixels for the current display density.
            debugTextSizeSp = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, DEBUG_TEXT_SIZE, getResources().getDisplayMetrics());
            rightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            rightTextPaint.setTextAlign(Paint.Align.RIGHT);
            rightTextPaint.setTextSize(debugTextSizeSp);
            rightTextPaint.setTypeface(Typeface.DEFAULT);
            // Copies all settings of the right-side paint, then changes only the alignment.
            leftTextPaint = new TextPaint(rightTextPaint);
            leftTextPaint.setTextAlign(Paint.Align.LEFT);
            debugMessageHandler = new Handler(Looper.getMainLooper());
            timings = new ConcurrentHashMap<String, SparseArray<Long>>();
            // In debug mode, at completion, writes one line per recorded level for the current
            // effect on the right side, replacing the earlier lines.
            addProgressListener(new ProgressListener() {
                @Override
                public void onChanged(final int currentProgress) {
                    // Skips posts before completion and the case where no timing has been recorded
                    // yet.
                    if (currentProgress < 100 || timings.size() == 0) return;
                    StringBuilder debugInfo = new StringBuilder("");
                    // SparseArray keys are kept in ascending order, so levels are listed from the
                    // smallest key up, e.g. "level 4: 120ms".
                    for (int i = 0; i < timings.get(getEffect().getName()).size(); i++) {
                        int key = timings.get(getEffect().getName()).keyAt(i);
                        Long timing = timings.get(getEffect().getName()).get(key);
                        String s = String.format("level %d: %dms", key, timing);
                        debugInfo.append(s).append("\n");
                    }
                    addDebugInfo(debugInfo.toString(), Color.parseColor("#ba82c9"), TextSide.RIGHT, true);

                }
            });
        }
    }

    public EffectView(Context context) {
        this(context, null);
    }

    public EffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Splits the text into lines and turns tabs into four spaces; with hasHeader the side is
     * cleared first, otherwise lines are added. Does nothing when debug is off.
     */
    public void addDebugInfo(String info, int color, TextSide from, boolean hasHeader) {
        if (Debug.isDebugOn()) {
            String[] infoStrings = info.replace("\t", "    ").split("\n");
            Map<String, Integer> keys = infoStringList.get(from);
            if (hasHeader) keys.clear();
            for (String string : infoStrings) keys.put(string, color);
            infoUpdated = true;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn after super.draw so it lands on top of what that call paints.
        super.draw(canvas);
        if (Debug.isDebugOn() && infoUpdated) {
            Map<String, Integer> leftInfo = infoStringList.get(TextSide.LEFT);
            Map<String, Integer> rightInfo = infoStringList.get(TextSide.RIGHT);
            int size = Math.max(leftInfo.size(), rightInfo.size());
            List<String> leftKeys = new ArrayList<String>(leftInfo.keySet());
            List<String> rightKeys = new ArrayList<String>(rightInfo.keySet());
            for (int i = 0; i < size; i++) {
                // Baselines start ten lines down from the top; with a 30 px line height the first
                // line sits at y = 300 and the next at 330.
                int y = (i + 10) * debugTextSizeSp;
                if (i < leftInfo.size()) {
                    leftTextPaint.setColor(leftInfo.get(leftKeys.get(i)));
                    canvas.drawText(leftKeys.get(i), 0, y, leftTextPaint);
                }
                if (i < rightInfo.size()) {
                    rightTextPaint.setColor(rightInfo.get(rightKeys.get(i)));
                    // With right alignment anchored at the measured width, right-side lines end at
                    // the view's right edge.
                    canvas.drawText(rightKeys.get(i), getMeasuredWidth(), y, rightTextPaint);
                }
            }
        }
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    /**
     * @return true if image bitmap is set more than image texture is not disposed
     */
    public boolean hasImageBitmap() {
        return sourceImage != null && !sourceImage.isDisposed();
    }

    /**
     * Set an image as background to edit
     * Actually bitmap is not set synchronously
     */
    public Task<Object> setImageBitmapAsync(final Bitmap bitmap) {
        // A new source makes any running render and pending save meaningless, so both are dropped
        // first.
        cancelApplying();
        cancelSave();

        // Recorded before scaling, so saved results can be scaled back to this size.
        originalWidth = bitmap.getWidth();
        originalHeight = bitmap.getHeight();

        Bitmap scaledBitmap = null;
        // Only non-HIGH devices are bounded, using the size MipmapEffect.maxFitSize returns for
        // the bitmap and a square of the cap.
        if (getEffectContext().getDeviceType() != EffectsContext.DeviceType.HIGH) {
            int max;
            if (getEffectContext().getDeviceType() == EffectsContext.DeviceType.LOW)
                max = MAX_IMAGE_SIDE_FOR_LOW_DEVICES;
            else
                max = MAX_IMAGE_SIDE_FOR_OTHER;
            Point size = MipmapEffect.maxFitSize(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(max, max));
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
        }

        // createScaledBitmap can hand back the same instance when the size does not change, so a
        // mutable copy makes sure the view owns a bitmap separate from the caller's.
        if (scaledBitmap == null || scaledBitmap == bitmap) {
            scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // Only a warning; an ImageData is still built from the null bitmap.
        if (scaledBitmap == null) Debug.Warning("Null image was set");

        final ImageData data = new ImageData(scaledBitmap);
        // The image change runs on the GL executor behind earlier queued work, so image and effect
        // changes take effect in call order.
        return queueAsyncTaskOnExecutor(mGlView.getExecutor(), new Callable<Task<Object>>() {
            @Override
            public Task<Object> call() {
                setImageData(data);
                return Task.forResult((Object) null);
            }
        });

    }

    /**
     * Unlike setImageBitmapAsync, this runs directly on the GL executor through Task.call and does
     * not wait on the serialized chain.
     */
    private Task<Object> setImageDataAsync(final ImageData data) {
        cancelApplying();
        return Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                setImageData(data);
                return null;
            }
        }, mGlView.getExecutor());
    }

    /**
     * Set effect to be applied on image
     * Actually effect is not set synchronously
     */
    public Task<Object> setEffectAsync(final Effect effect) {
        // Progress 0 is posted at once; the effect swap runs on the UI thread but through the same
        // chain, so it waits for an earlier queued image load.
        cancelApplying();
        cancelSave();
        postProgress(0);
        return queueAsyncTaskOnExecutor(Task.UI_THREAD_EXECUTOR, new Callable<Task<Object>>() {
            @Override
            public Task<Object> call() {
                 setEffect(effect);
                return Task.forResult((Object) null);
            }
        });
    }

    /**
     * @return currently applied effect
     */
    public Effect getEffect() {
        return mEffect;
    }

    public void postProgress(int currentProgress) {
        // Progress 0 starts a new timing series; any other value records the seconds since the
        // previous post.
        long tick = System.currentTimeMillis();
        if (currentProgress == 0) {
            Task.call(new Callable<Object>() {
                @Override
                public Object call() {
                    resultList.clear();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
            list.clear();
            lastTick = tick;
        } else {
            final float ticks = (tick - lastTick) / 1000f;
            list.add(ticks);
            Task.call(new Callable<Object>() {
                @Override
                public Object call() {
                    resultList.add(ticks);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        if (currentProgress == 100) {
            Debug.Warning("end");
        }
        if (currentProgress == -1) {
            double deltaTime = (double) System.currentTimeMillis() - mProgressData.timeOfLastCalculation;
            double newPercents = mProgressData.lastPercent + mProgressData.velocity * deltaTime;
            double angle = Math.atan2(newPercents, 100);
        } else {
            double time = (double) System.currentTimeMillis();
            // Progress speed in percent per ms: going from 20 at t = 1000 to 60 at t = 1400 gives
            // 40 / 400 = 0.1.
            mProgressData.velocity = ((double) currentProgress - mProgressData.lastPercent) / (time - mProgressData.timeOfLastCalculation);
            mProgressData.timeOfLastCalculation = time;
            mProgressData.lastPercent = currentProgress;
            // Listeners never see more than 100, and reaching 100 is what marks completion.
            final int newPercents = Math.min(currentProgress, 100);
            Debug.Warning("CurrentProgress = " + newPercents);
            // Listeners run on the UI thread: first the registered list, then the single public
            // listener if set.
            Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < progressListeners.size(); i++) {
                        ProgressListener listener = progressListeners.get(i);
                        listener.onChanged(newPercents);
                    }
                    if (progressListener != null) progressListener.onChanged(newPercents);
                }
            });

            // COMPLETED only when the clamped value is exactly 100, which is what triggers a
            // pending save.
            postEffectProgressStatus((newPercents == 100) ? EffectProgressStatus.COMPLETED : EffectProgressStatus.IN_PROGRESS, newPercents);
            lastTick = System.currentTimeMillis();
        }
    }


    /**
     * Progress 0 reseeds the speed data with a small nonzero speed and the current time. COMPLETED
     * saves only if a request is pending and not cancelled.
     */
    public void postEffectProgressStatus(EffectProgressStatus status, float progress) {
        if (progress == 0) {
            mProgressData.velocity = 0.0001;
            mProgressData.timeOfLastCalculation = (double) System.currentTimeMillis();
            mProgressData.lastPercent = 0.0f;
        }

        if (status == EffectProgressStatus.COMPLETED) {
            if (mSaveTaskCompletionSource != null && !mSaveTaskCompletionSource.getTask().isCancelled()) {
                save();
            }
        }
    }

    /**
     * Set current destination as background texture
     */
    public Task<Object> setDestinationAsSource(CancellationToken cancellationToken) {
        // Waits for the rendered bitmap, then loads it as the new source. Recycling right after
        // works because setImageBitmapAsync builds its own scaled or copied bitmap before it
        // returns.
        return requestDestinationTextureImageAsync(cancellationToken).onSuccess(new Continuation<Bitmap, Object>() {
            @Override
            public Object then(Task<Bitmap> task) {
                setImageBitmapAsync(task.getResult());
                task.getResult().recycle();
                return Task.forResult((Object) null);
            }
        });
    }

    /**
     * Request destination image
     */
    public Task<Bitmap> requestDestinationImageAsync(CancellationToken cancellationToken) {
        // A result rendered at reduced size is scaled back to the size originally passed to
        // setImageBitmapAsync and the reduced bitmap is recycled; a null result passes through.
        return requestDestinationTextureImageAsync(cancellationToken).onSuccess(new Continuation<Bitmap, Bitmap>() {
            @Override
            public Bitmap then(Task<Bitmap> task) {
                Bitmap result = task.getResult();
                if (result == null) {
                    result = null;
                } else if (result.getWidth() != originalWidth || result.getHeight() != originalHeight) {
                    Bitmap scaled = Bitmap.createScaledBitmap(result, originalWidth, originalHeight, true);
                    result.recycle();
                    result = scaled;
                }
                return result;
            }
        });
    }

    /**
     * Three cases: a cancelled token gives a cancelled task; an unfinished pending request is
     * shared by all callers; otherwise a new request is made. The new request is saved at once if
     * the last render already reached 100, else when the render posts COMPLETED.
     */
    private Task<Bitmap> requestDestinationTextureImageAsync(CancellationToken cancellationToken) {
        Task<Bitmap> saveTask;
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            saveTask = Task.cancelled();
        } else if (mSaveTaskCompletionSource != null && !mSaveTaskCompletionSource.getTask().isCompleted()) {
            saveTask = mSaveTaskCompletionSource.getTask();
        } else {
            mSaveTaskCompletionSource = Task.create();
            saveTask = mSaveTaskCompletionSource.getTask();
            if (mProgressData.lastPercent == 100) save();
        }

        return saveTask;
    }

    private void save() {
        // The request is captured now, so a request made after this save was queued does not
        // receive this bitmap.
        final Task<Bitmap>.TaskCompletionSource saveTaskCompletionSource = mSaveTaskCompletionSource;
        mGlView.smartQueue(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread: clears the object cache, redraws the active instruction
                // into a new texture of the same size as the first quad texture, reads it into a
                // Bitmap, and releases the texture.
                getEffectContext().getObjectCache().removeAll();
                GLRenderInstruction instr = (GLRenderInstruction) mGlView.getActiveRenderInstructions();
                GLTexture oldTexture = instr.quadTextureAtIndex(0).getTexture();
                GLTexture newTexture = new GLTexture(mGlView.getExecutor(), oldTexture.getWidth(), oldTexture.getHeight());
                mGlView.getInstructionRenderer().drawInstructionOnGLTexture(instr, newTexture);
                Bitmap bitmap = GLHelper.createBitmap(newTexture);
                newTexture.release();
                saveTaskCompletionSource.trySetResult(bitmap);
                // The field is cleared only if it still points to this request, so a newer request
                // stays pending.
                if (saveTaskCompletionSource == mSaveTaskCompletionSource) {
                    mSaveTaskCompletionSource = null;
                }
            }
        });
    }

    /**
     * Sets whatever to show effect image
     * This flag used to determine to show original image or processed
     *
     * @param show true if show original image
     */
    public void setShowOriginal(boolean show) {
        mGlView.setShowOriginal(show);
    }

    /**
     * Runs on the GL executor. The old image is disposed unless the same one is set again, and
     * processing is blocked until the texture upload succeeds. The upload continuation then calls
     * apply().
     */
    private void setImageData(ImageData data) {
        if (mEffectContext != null) {
            mEffectContext.getObjectCache().removeAll();
        }
        if (sourceImage != null && sourceImage != data) {
            sourceImage.dispose();
        }
        imageReadyForProcessing = false;
        sourceImage = data;
        sourceImage.retain();
        // Resets the progress speed data, so a save request does not see progress 100 from the
        // previous image.
        mProgressData.lastPercent = 0.0f;
        mProgressData.timeOfLastCalculation = 0.0;
        mProgressData.velocity = 0.0;

        // set aspect ratio appropriate image bitmap
        mGlView.setAspectRatio(data.getWidth() / (double) data.getHeight());
        mGlView.setSourceTexture(sourceImage).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) {
                imageReadyForProcessing = true;
                apply();
                return null;
            }
        });
        // Runs right away, without waiting for the texture upload.
        reallocateMaskBuffer();
    }

    /**
     * invoked when an effect is changed
     */
    @Override
    public void update(Observable observable, Object data) {
        // Observer callback from the effect; data must be a Parameter. Fade and blend-mode changes
        // update the active blend instruction in place and only redraw, without re-running the
        // effect; any other parameter re-runs the whole effect.
        final String parameterType = ((Parameter) data).getParameterType();
        if ("kParameterFade".equals(parameterType)) {
            // this will call only for blend
            if (mGlView.getActiveRenderInstructions() instanceof GLBlendInstruction) {
                ((GLBlendInstruction) mGlView.getActiveRenderInstructions()).blendFade = ((NumberParameter) data).getValue().floatValue() / 100f;
                mGlView.requestRender();
            }
        } else if ("kParameterBlendMode".equals(parameterType)) {
            // this will call only for blend
            if (mGlView.getActiveRenderInstructions() instanceof GLBlendInstruction) {
                // The blend mode is changed on the GL thread; the enum parameter's index selects
                // among BlendMode.values().
                mGlView.smartQueue(new Runnable() {
                    @Override
                    public void run() {
                        BlendMode blendMode = BlendMode.values()[((EnumParameter) data).getIndex()];
                        ((GLBlendInstruction) mGlView.getActiveRenderInstructions()).setBlendMode(blendMode);
                        mGlView.requestRender();
                    }
                });
            }
        } else apply();
    }

    /**
     * Creates a mask only when none exists: 512 by 512 ALPHA_8, erased with -1 (all bits set), so
     * every pixel is fully opaque.
     */
    private void reallocateMaskBuffer() {
        if (mGlView.getMaskBuffer() == null) {
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ALPHA_8);
            bitmap.eraseColor(-1);
            setMaskBitmap(bitmap);
        }
    }

    /**
     * The old effect loses its observers and is released before the new one is registered, so only
     * the current effect's parameter changes reach update(). The progress data is then reset and
     * the effect re-run.
     */
    private void setEffect(Effect effect) {
        if (mEffect != null) {
            mEffect.deleteObservers();
            mEffect.release();
        }
        mEffect = effect;
        if (mEffect != null) {
            mEffect.addObserver(this);
        }
        mProgressData.lastPercent = 0.0f;
        mProgressData.timeOfLastCalculation = 0.0;
        mProgressData.velocity = 0.0;
        apply();
    }

    /**
     * Apply current effect
     */
    private void apply() {
        Debug.Warning("ApplyStart");
        // An effect context is required; without it this throws rather than failing later.
        if (getEffectContext() == null)
            throw new RuntimeException("Effects cannot be applied without setting effect context");
        // Before the texture upload finishes, or with a missing or disposed image, the call only
        // logs and returns; the upload continuation calls apply() again once the image is ready.
        if (!imageReadyForProcessing) {
            // ignore
        } else if (sourceImage == null || sourceImage.isNull() || sourceImage.isDisposed()) {
            Log.e("EffectView", "sourceImage is bad. " + String.format("null %s",
                    sourceImage == null));
            if (sourceImage != null) Log.e("EffectView", "sourceImage is bad. " + String.format("isNull %s | isDisposed %s",
                    sourceImage.isNull(), sourceImage.isDisposed()));
            // ignore
        } else {
            // Each run gets its own token, and the previous run's token is cancelled first, so its
            // pending steps stop at the next check.
            cancelApplying();
            final CancellationTokenSource lastEffectCancellationToken = new CancellationTokenSource();
            postEffectProgressStatus(EffectProgressStatus.IDLE, 0);
            queueAsyncTaskOnExecutor(mGlView.getExecutor(), new Callable<Task<Object>>() {
                @Override
                public Task<Object> call() {
                    // Queued work can start after a newer apply() has cancelled this run, so the
                    // token is checked again here.
                    if (lastEffectCancellationToken.isCancellationRequested()) {
                        return Task.cancelled();
                    }
                    // Mipmap effects are reset so the run starts from the first level, matching
                    // index being reset to 0.
                    if (getEffect() != null && getEffect() instanceof MipmapEffect) {
                        ((MipmapEffect) getEffect()).resetState();
                    }
                    index = 0;
                    return renderEffect(getEffect(), lastEffectCancellationToken.getToken());
                }
            });
            Debug.Warning("ApplyEnd");
            mLastEffectCancellationToken = lastEffectCancellationToken;
        }
    }

    /**
     * Renders one step of the effect and queues the next one until the progress reaches 100
     */
    private Task<Object> renderEffect(final Effect effect,
                                      final CancellationToken cancellationToken) {
        // Renders one step: prepareInstruction yields a progress number, and the continuation on
        // the effect executor records, posts and chains the next step.
        if (effect == null) return Task.forResult((Object) null);
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // The save request current at the start of this step is captured, so cancellation or
        // failure of this step resolves that request.
        final Task<Bitmap>.TaskCompletionSource saveTaskCompletionSource = mSaveTaskCompletionSource;
        lastIndexStartTime = System.currentTimeMillis();
        return effect.prepareInstruction(sourceImage, cancellationToken).continueWith(new Continuation<Number, Object>() {
            @Override
            public Number then(Task<Number> task) {
                // On success: records the timing in debug mode, counts the step, posts the
                // progress and, while it is below 100, queues the next step through the serialized
                // chain on the renderer's executor.
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    if (Debug.isDebugOn()) {
                        lastIndexEndTime = System.currentTimeMillis();
                        long tick = lastIndexEndTime - lastIndexStartTime;
                        SparseArray<Long> timingsPerLevel = timings.get(effect.getName());
                        if (timingsPerLevel == null) {
                            timingsPerLevel = new SparseArray<Long>();
                        }
                        List<Point> levels = null;
                        int sampleSize;
                        if (effect instanceof MipmapEffect) {
                            levels = ((MipmapEffect) effect).getMipmapLevels(new Point(sourceImage.getWidth(), sourceImage.getHeight()));
                            // Key for mipmap effects: the x of the level at the current step
                            // index, e.g. the second step uses levels.get(1).x; other effects use
                            // the step index itself.
                            sampleSize = levels.get(index).x;
                        } else {
                            sampleSize = index;
                        }
                        timingsPerLevel.put(sampleSize, tick);
                        timings.put(effect.getName(), timingsPerLevel);
                    }
                    index++;
                    postProgress(task.getResult().intValue());
                    if (task.getResult().intValue() < 100) {
                        queueAsyncTaskOnExecutor(getEffectContext().getRenderer().getExecutor(), new Callable<Task<Object>>() {
                            @Override
                            public Task<Object> call() {
                                return renderEffect(effect, cancellationToken);
                            }
                        });
                    }
                    return task.getResult();
                } else if (task.isCancelled() || (cancellationToken != null && cancellationToken.isCancellationRequested())) {
                    postProgress(0);
                    if (saveTaskCompletionSource != null) {
                        saveTaskCompletionSource.trySetCancelled();
                        if (mSaveTaskCompletionSource == saveTaskCompletionSource) {
                            mSaveTaskCompletionSource = null;
                        }
                    }
                    return null;

                } else {
                    // On failure, the captured save request gets the same error; rethrowing then
                    // faults the task, so queueAsyncTaskOnExecutor reports it.
                    if (task.isFaulted()) {
                        if (saveTaskCompletionSource != null) {
                            saveTaskCompletionSource.trySetError(task.getError());
                            if (mSaveTaskCompletionSource == saveTaskCompletionSource) {
                                mSaveTaskCompletionSource = null;
                            }
                        }
                        throw rethrowUnchecked(task.getError());
                    } else {
                        return null;
                    }
                }

            }

            // rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, getEffectContext().getEffectExecutor());
    }

    /**
     * Cancel apply task
     */
    public void cancelApplying() {
        // Cancels only once per token.
        if (mLastEffectCancellationToken != null && !mLastEffectCancellationToken.isCancellationRequested()) {
            mLastEffectCancellationToken.cancel();
        }
    }

    public void cancelSave() {
        // Fails the pending request with cancellation and forgets it, so the next request starts
        // fresh.
        if (mSaveTaskCompletionSource != null) {
            mSaveTaskCompletionSource.trySetCancelled();
            mSaveTaskCompletionSource = null;
        }
    }

    /**
     * Appends the callable to the chain: it runs on the executor once the previous entry has
     * finished, even if that entry faulted or was cancelled, and the task it returns is awaited
     * before the next entry starts. A fault is reported to the context and the task stays faulted.
     * A null callable just returns the current tail.
     */
    private Task<Object> queueAsyncTaskOnExecutor(final Executor executor, final Callable<Task<Object>> taskCallable) {
        if (taskCallable != null) {
            mQueueLastTask = mQueueLastTask.continueWithTask(new Continuation<Object, Task<Object>>() {
                @Override
                public Task<Object> then(Task<Object> task) {
                    try {
                        return taskCallable.call();
                    } catch (Throwable e) {
                        throw rethrowUnchecked(e);
                    }
                }

                // rethrows a checked exception without declaring it
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                    throw (T) thrown;
                }

            }, executor, null).continueWithTask(new Continuation<Object, Task<Object>>() {
                @Override
                public Task<Object> then(Task<Object> task) {
                    if (task.isFaulted()) {
                        getEffectContext().reportException(task.getError());
                    }
                    return task;
                }
            });
        }

        return mQueueLastTask;
    }

    /**
     * Request max texture size
     *
     * @return Task
     */
    public Task<Integer> requestMaxTextureSize() {
        // The limit can only be read with a GL context current, so the query is queued on the GL
        // thread.
        final Task<Integer>.TaskCompletionSource task = Task.create();
        mGlView.smartQueue(new Runnable() {
            @Override
            public void run() {
                int[] maxSize = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                task.trySetResult(maxSize[0]);
            }
        });
        return task.getTask();
    }

    /**
     * Invoke this method when activity calls onPause method
     */
    public void onPause() {
        // A failed cancel is logged and does not stop the rest of the pause.
        try {
            cancelApplying();
        } catch (Throwable t) {
            Debug.Warning("Pausing EffectView has thrown error");
            t.printStackTrace();
        }
        getEffectContext().getObjectCache().removeAll();
        if (mEffect != null) {
            // Resetting the effect and removing its observers means parameter changes while paused
            // do not trigger apply().
            mEffect.resetState();
            mEffect.deleteObservers();
        }
        mGlView.onPause();
        if (sourceImage != null) {
            // After this, hasImageBitmap() returns false until a new image is set.
            sourceImage.dispose();
        }
    }

    /**
     * Invoke this method when activity calls onResume method
     */
    public void onResume() {
        if (mEffect != null) {
            // Clearing observers before adding this view keeps it from being registered twice.
            mEffect.deleteObservers();
            mEffect.addObserver(this);
        }
        mGlView.onResume();
        // A fresh chain keeps new work from waiting on tasks queued before the pause.
        mQueueLastTask = Task.forResult((Object) null);
    }

    /**
     * Sets new mask bitmap. Mask bitmap should be ALPHA_8 config
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        mGlView.updateMaskBuffer(maskBitmap);
    }


    /**
     * Updates mask buffer at the selected region
     */
    public void updateMaskRegion(Rect region) {
        // If the mask size differs from the source image, the whole mask is rescaled without
        // filtering and uploaded, and the given region is not applied in that call; otherwise only
        // the region is updated.
        if (mGlView.getMaskBitmap().getWidth() != sourceImage.getWidth()
                || mGlView.getMaskBitmap().getHeight() != sourceImage.getHeight()) {
            setMaskBitmap(Bitmap.createScaledBitmap(mGlView.getMaskBitmap(), sourceImage.getWidth(), sourceImage.getHeight(), false));
        } else {
            mGlView.updateMaskRegion(region);
        }
    }

    /**
     * This is self explained, this is used for mapping in view
     */
    public Transform2D getContentTransform() {
        return mGlView.getContentTransform();
    }

    /**
     * This is self explained, this is used for mapping in view
     */
    public void setContentTransform(final Transform2D contentTransform) {
        mGlView.setContentTransform(contentTransform);
    }

    public EffectsContext getEffectContext() {
        return mEffectContext;
    }

    /**
     * Must be called before images are set or effects applied; it clears the object cache and
     * makes this view's GL view the context's renderer.
     */
    public void setEffectContext(EffectsContext context) {
        mEffectContext = context;
        mEffectContext.getObjectCache().removeAll();
        mEffectContext.setRenderer(mGlView);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Converts the packed int to the library's color type for the GL view; the frame layout's
        // own background is left unchanged.
        mGlView.setBackgroundColor(com.renlenex.effects.utils.Color.getColorFromInt(color));
    }

    /**
     * Request source pixelColor in @param x and @param y
     * x, y is in [0f, 100f] range
     */
    public Task<Integer> requestSourcePixelColor(PointF screenPoint, CancellationToken ct) {
        // Reads the downscaled source bitmap directly and completes at once. With a width of 1000,
        // x = 50 gives round(50 * 999 / 100) = round(499.5) = column 500.
        Task<Integer>.TaskCompletionSource task = Task.create();
        float col = MathUtils.clamp(screenPoint.x, 0, 100);
        float row = MathUtils.clamp(screenPoint.y, 0, 100);
        int realCol = Math.round(col * (sourceImage.getWidth() - 1) / 100);
        int realRow = Math.round(row * (sourceImage.getHeight() - 1) / 100);
        int pixel = sourceImage.getBitmap().getPixel(realCol, realRow);
        task.trySetResult(pixel);
        return task.getTask();
    }

    /**
     * @param result - values in [0..100] range
     */
    public void convertPointToContentSpace(final PointF result) {
        // Works in place: the view point is taken to world space through the model-view-projection
        // matrix, then world -1..1 is clamped and mapped to 0..100, so world x -0.5 becomes 0.5 *
        // 50 = 25.
        mGlView.smartRun(new Runnable() {
            @Override
            public void run() {
                tmpCalcPoint.set(result);
                GLUExt.convertToWorldSpace(
                        tmpCalcPoint, 0, 0, mGlView.getWidth(), mGlView.getHeight(), mGlView.calculateModelViewProjectionMatrix().getValues());
                float x = MathUtils.clamp(tmpCalcPoint.x + 1, 0, 2) * 100f / 2;
                float y = MathUtils.clamp(tmpCalcPoint.y + 1, 0, 2) * 100f / 2;
                result.set(x, y);
            }
        });
    }

    /**
     * Converts the point from content coordinate system ([0..100] range) to view coordinate system
     */
    public void convertPointFromContentSpace(final PointF result) {
        // A content percentage is scaled by the content rectangle's size and shifted by its
        // origin; with left 100 and width 800, x = 25 becomes 200 + 100 = 300.
        mGlView.smartRun(new Runnable() {
            @Override
            public void run() {
                float x = result.x;
                float y = result.y;
                getContentRectF(tmpCalcRect);
                x = x * tmpCalcRect.width() / 100f;
                y = y * tmpCalcRect.height() / 100f;
                x += tmpCalcRect.left;
                y += tmpCalcRect.top;
                result.x = x;
                result.y = y;
            }
        });
    }

    /**
     * Computes the content rectangle in view coordinate system
     */
    public void getContentRectF(final RectF rect) {
        // Projects world corner (-1, 1) to give left and top, and corner (1, -1) to give right and
        // bottom, using the current view size and matrix.
        mGlView.smartRun(new Runnable() {
            @Override
            public void run() {
                tmpCalcPoint.set(-1, 1);
                GLUExt.convertToViewSpace(
                        tmpCalcPoint, 0, 0, mGlView.getWidth(), mGlView.getHeight(), mGlView.calculateModelViewProjectionMatrix().getValues());

                rect.left = tmpCalcPoint.x;
                rect.top = tmpCalcPoint.y;


                tmpCalcPoint.set(1, -1);
                GLUExt.convertToViewSpace(
                        tmpCalcPoint, 0, 0, mGlView.getWidth(), mGlView.getHeight(), mGlView.calculateModelViewProjectionMatrix().getValues());
                rect.right = tmpCalcPoint.x;
                rect.bottom = tmpCalcPoint.y;
            }
        });
    }

    /**
     * Only COMPLETED has an effect in postEffectProgressStatus: it saves a pending request.
     */
    public enum EffectProgressStatus {
        IDLE, IN_PROGRESS, COMPLETED
    }

    /**
     * Last posted percent, the time it was posted in ms, and the progress speed in percent per ms
     * between the last two posts.
     */
    private class ProgressData {
        private double timeOfLastCalculation;
        private double velocity;
        private float lastPercent;

        private ProgressData() {
        }
    }

    /**
     * Chooses which overlay column a debug line goes to: left-aligned at x 0 or right-aligned at
     * the view width.
     */
    private enum TextSide {
        LEFT, RIGHT
    }
}
