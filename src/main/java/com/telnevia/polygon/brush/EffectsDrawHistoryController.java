/*
 * Keeps an ordered list of mask edits and rebuilds a mask bitmap from it on demand. HistoryTask
 * carries one list edit, chosen by HistoryTaskAction, and applies it in onPreExecute.
 * doInBackground then creates a bitmap of the requested size, paints it white and replays every
 * EffectDrawHistoryItem in list order. Finally it stores the result in the GetMaskBitmapComplition
 * and calls its run method. The items list is shared between the controller and its tasks, so an
 * edit is seen by every later replay.
 */
package com.telnevia.polygon.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renlenex.studio.util.ModernAsyncTask;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EffectsDrawHistoryController {
    /**
     * Oldest edit first; replay follows list order, so a later FILL or CLEAR covers everything
     * drawn before it.
     */
    ArrayList<EffectDrawHistoryItem> items = new ArrayList();

    public enum HistoryTaskAction {
        HistoryTaskActionNone,
        HistoryTaskActionRemoveLastItem,
        HistoryTaskActionAddMaskInvert,
        HistoryTaskActionClearAndAddMaskInvert
    }

    public interface EffectsDrawHistoryControllerListener {
    }

    public class HistoryTask extends ModernAsyncTask {
        private final HistoryTaskAction action;
        private final int maskWidth;
        private final int maskHeight;
        private final GetMaskBitmapComplition complition;

        /**
         * Makes the list edit of action, then renders a mask of the given size and hands it to
         * complition.
         */
        public HistoryTask(HistoryTaskAction action, int maskWidth, int maskHeight, GetMaskBitmapComplition complition) {
            this.action = action;
            this.maskWidth = maskWidth;
            this.maskHeight = maskHeight;
            this.complition = complition;
        }

        @Override
        protected final void onPostExecute(Object o) {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
            // Removing from an empty list is skipped; with no items the replay yields the plain
            // white start state.
            if (action == HistoryTaskAction.HistoryTaskActionRemoveLastItem) {
                if (EffectsDrawHistoryController.this.items.size() > 0) {
                    EffectsDrawHistoryController.this.items.get(EffectsDrawHistoryController.this.items.size() - 1);
                    EffectsDrawHistoryController.this.items.remove(EffectsDrawHistoryController.this.items.size() - 1);
                }
            } else if (action == HistoryTaskAction.HistoryTaskActionAddMaskInvert) {
                EffectsDrawHistoryController.this.addInvertItem();
            } else if (action == HistoryTaskAction.HistoryTaskActionClearAndAddMaskInvert) {
                // A fresh list replaces the old one instead of clearing it in place, so the list
                // doInBackground reads holds just the INVERT item added next.
                EffectsDrawHistoryController.this.items = new ArrayList();
                EffectsDrawHistoryController.this.addInvertItem();
            }
        }

        /**
         * Renders the mask by starting from white and applying each history item in order, and
         * hands it to the completion. If no bitmap is created, there is no replay, but the
         * completion still runs, with a null bitmap.
         */
        @Override
        protected final Object doInBackground() {
            // Read once into a local, so the loop walks a single list even if the field is
            // reassigned later.
            ArrayList<EffectDrawHistoryItem> historyItems = EffectsDrawHistoryController.this.items;
            Bitmap bitmap = BitmapManager.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = null;
            } else if (!EffectsDrawHistoryController.isCachedBitmap(null, bitmap, historyItems)) {
                Canvas canvas = new Canvas(bitmap);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The stroke paint uses round joins and caps so path segments meet smoothly.
                // shapePaint fills shapes.
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                Paint shapePaint = new Paint();
                shapePaint.setFilterBitmap(true);
                shapePaint.setAntiAlias(true);
                // white is used for the start colour and FILL, black for CLEAR; both are opaque.
                int white = Color.argb(255, 255, 255, 255);
                int black = Color.argb(255, 0, 0, 0);
                canvas.drawColor(white);
                // Replay the history onto the mask bitmap
                for (int i = 0; i < historyItems.size(); i++) {
                    EffectDrawHistoryItem effectDrawHistoryItem = historyItems.get(i);
                    switch (effectDrawHistoryItem.type) {
                        case DRAW_PATH: {
                            // Each path is drawn opaque black at the width stored with the item,
                            // with no mask filter.
                            paint.setStrokeWidth(effectDrawHistoryItem.strokeWidth);
                            paint.setColor(Color.argb(255, 0, 0, 0));
                            paint.setMaskFilter(null);
                            canvas.drawPath(effectDrawHistoryItem.path, paint);
                            break;
                        }
                        case DRAW_SHAPE: {
                            shapePaint.setColor(Color.argb(255, 0, 0, 0));
                            canvas.save();
                            // Divided by the scales, so the centre lands in place on the scaled canvas.
                            float cx = effectDrawHistoryItem.center.x / effectDrawHistoryItem.scaleX;
                            float cy = effectDrawHistoryItem.center.y / effectDrawHistoryItem.scaleY;
                            // The radius is not divided by the scales, so canvas.scale stretches
                            // it: with scaleX 2, scaleY 1 and size 10, a Focal item becomes an
                            // ellipse 40 by 20 pixels and any other shape a 40 by 20 rectangle.
                            float r = effectDrawHistoryItem.size;
                            canvas.scale(effectDrawHistoryItem.scaleX, effectDrawHistoryItem.scaleY);
                            shapePaint.setMaskFilter(null);
                            if (effectDrawHistoryItem.shapeType == EffectShapeDrawerNew.ShapeType.Focal) {
                                canvas.drawCircle(cx, cy, r, shapePaint);
                            } else {
                                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, shapePaint);
                            }
                            canvas.restore();
                            break;
                        }
                        case INVERT: {
                            // ARGB_8888 uses 4 bytes per pixel, so a 1000 x 800 mask needs
                            // 3,200,000 bytes; the whole pixel block is copied out, changed in
                            // place by native code and copied back.
                            ByteBuffer allocBuffer = EffectsUtils.allocBuffer(width * height * 4);
                            bitmap.copyPixelsToBuffer(allocBuffer);
                            ImageOp.invertColorInplace(allocBuffer, allocBuffer.capacity());
                            // copyPixelsToBuffer leaves the position at the end of the data and
                            // copyPixelsFromBuffer reads from the current position, so the buffer
                            // must be rewound first.
                            allocBuffer.position(0);
                            bitmap.copyPixelsFromBuffer(allocBuffer);
                            // Releasing through EffectsUtils keeps its outstanding-buffer count
                            // matched with the allocation above.
                            EffectsUtils.freeBuffer(allocBuffer);
                            break;
                        }
                        case FILL:
                            // Resets the mask to the same white the replay starts from.
                            canvas.drawColor(white);
                            break;
                        case CLEAR:
                            canvas.drawColor(black);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (bitmap != null) {
                bitmap.isRecycled();
            }
            // The completion is filled and run inside doInBackground, not through onPostExecute,
            // which is empty.
            complition.bitmap = bitmap;
            complition.run();
            return null;
        }
    }

    /**
     * Result holder: HistoryTask sets bitmap, possibly to null, just before calling run; run here
     * does nothing.
     */
    public static class GetMaskBitmapComplition implements Runnable {
        Bitmap bitmap;

        @Override
        public void run() {
        }
    }

    /**
     * One recorded edit. Which fields are read depends on type: DRAW_PATH uses path and
     * strokeWidth, DRAW_SHAPE uses center, size, scaleX, scaleY and shapeType, and INVERT, FILL
     * and CLEAR use none.
     */
    public static class EffectDrawHistoryItem {
        public EffectDrawType type;
        public ParcelablePath path;
        public float strokeWidth;
        public PointF center;
        public float size;
        public float scaleX;
        public float scaleY;
        public EffectShapeDrawerNew.ShapeType shapeType;
    }

    public enum EffectDrawType {
        DRAW_PATH,
        DRAW_SHAPE,
        INVERT,
        FILL,
        CLEAR
    }

    static boolean isCachedBitmap(Object obj, Bitmap bitmap, ArrayList<EffectDrawHistoryItem> arrayList) {
        return false;
    }

    /**
     * Appends to whatever list is current; HistoryTask calls it from onPreExecute for both invert
     * actions.
     */
    public final void addInvertItem() {
        EffectDrawHistoryItem effectDrawHistoryItem = new EffectDrawHistoryItem();
        effectDrawHistoryItem.type = EffectDrawType.INVERT;
        this.items.add(effectDrawHistoryItem);
    }
}
