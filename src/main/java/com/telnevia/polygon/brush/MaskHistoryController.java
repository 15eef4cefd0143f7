/*
 * Keeps the ordered list of mask edits (brush paths, shapes, invert, fill and clear) and rebuilds
 * an ALPHA_8 mask by replaying them. It is Parcelable: the list is written as a count followed by
 * each item, and each DrawHistoryItem writes its type and then optional path and shape blocks. A
 * HistoryTask edits the list in onPreExecute (removing the last item, appending an invert, or
 * clearing and then appending one) and replays every item onto a new bitmap in doInBackground. The
 * result, possibly null, is stored in the completion object, whose run is then called.
 */
package com.telnevia.polygon.brush;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.studio.util.ModernAsyncTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MaskHistoryController implements Parcelable {
    public static final Parcelable.Creator<MaskHistoryController> CREATOR = new Parcelable.Creator<MaskHistoryController>() {

        @Override
        public final MaskHistoryController createFromParcel(Parcel source) {
            return new MaskHistoryController(source);
        }

        @Override
        public final MaskHistoryController[] newArray(int size) {
            return new MaskHistoryController[size];
        }
    };
    /**
     * The order of replay matters: later items paint over earlier ones, and CLEAR or FILL discard
     * everything drawn before them.
     */
    ArrayList<DrawHistoryItem> items;
    /**
     * With SRC, each stroke or shape replaces the mask alpha under it with the paint's alpha
     * instead of blending with it, so a low-alpha item can lower the mask.
     */
    Xfermode xfermode;

    public MaskHistoryController() {
        items = new ArrayList<>();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    }

    public MaskHistoryController(Parcel in) {
        items = new ArrayList<>();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        // The count is read once, first, and then that many items are read, matching the order
        // writeToParcel uses.
        for (int i = 0, icnt = in.readInt(); i < icnt; i++) {
            items.add(i, in.readParcelable(DrawHistoryItem.class.getClassLoader()));
        }
    }

    public final void clearItems() {
        // The list is replaced rather than emptied, so a replay that already holds the old list
        // reference keeps its items.
        items = new ArrayList<>();
    }

    /**
     * An invert item carries only its type, because the replay needs nothing else to apply it.
     */
    public final void addInvertItem() {
        DrawHistoryItem item = new DrawHistoryItem();
        item.type = DrawType.INVERT;
        items.add(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            dest.writeParcelable(items.get(i), flags);
        }
    }

    public enum DrawType {
        DRAW_PATH,
        DRAW_SHAPE,
        INVERT,
        FILL,
        CLEAR
    }

    public enum HistoryTaskAction {
        HistoryTaskActionNone,
        HistoryTaskActionRemoveLastItem,
        HistoryTaskActionAddMaskInvert,
        HistoryTaskActionClearAndAddMaskInvert
    }

    public interface MaskHistoryControllerListener {
    }

    /**
     * HistoryTask sets bitmap (null if allocation failed) and then calls run, so an override of
     * run can read the rebuilt mask.
     */
    public static class GetMaskBitmapComplition implements Runnable {
        Bitmap bitmap;

        @Override
        public void run() {
        }
    }

    /**
     * One recorded edit. Path fields serve DRAW_PATH and shape fields serve DRAW_SHAPE, while blur
     * and alpha are shared by both and written in each block present.
     */
    public static class DrawHistoryItem implements Parcelable {
        public static final Parcelable.Creator<DrawHistoryItem> CREATOR = new Parcelable.Creator<DrawHistoryItem>() {
            @Override
            public final DrawHistoryItem createFromParcel(Parcel source) {
                return new DrawHistoryItem(source);
            }

            @Override
            public final DrawHistoryItem[] newArray(int size) {
                return new DrawHistoryItem[size];
            }
        };
        public int alpha;
        public float blur;
        public PointF center;
        public ParcelablePath path;
        public float scaleX;
        public float scaleY;
        public float size;
        public float strokeWidth;
        public EffectShapeDrawerNew.ShapeType shapeType;
        public DrawType type;

        public DrawHistoryItem() {
        }

        public DrawHistoryItem(Parcel parcel) {
            // Layout: type ordinal, then a 0/1 flag with the path block (path, stroke width, blur,
            // alpha), then a 0/1 flag with the shape block (center, size, scales, shape type, blur,
            // alpha).
            type = DrawType.values()[parcel.readInt()];
            // A flag of 1 means the block follows; any other value skips it and leaves those
            // fields at their defaults.
            if (parcel.readInt() == 1) {
                path = ParcelablePath.CREATOR.createFromParcel(parcel);
                strokeWidth = parcel.readFloat();
                blur = parcel.readFloat();
                alpha = parcel.readInt();
            }
            if (parcel.readInt() == 1) {
                center = new PointF(parcel.readFloat(), parcel.readFloat());
                size = parcel.readFloat();
                scaleX = parcel.readFloat();
                scaleY = parcel.readFloat();
                // The enum is restored by ordinal, so it must keep the order the writer used.
                shapeType = EffectShapeDrawerNew.ShapeType.values()[parcel.readInt()];
                blur = parcel.readFloat();
                alpha = parcel.readInt();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // type must be set before writing; storing the ordinal means reordering DrawType
            // changes how earlier parcels are read.
            dest.writeInt(type.ordinal());
            if (path != null) {
                dest.writeInt(1);
                path.writeToParcel(dest, flags);
                dest.writeFloat(strokeWidth);
                dest.writeFloat(blur);
                dest.writeInt(alpha);
            } else {
                dest.writeInt(0);
            }
            // When center is set, shapeType must be set as well, since its ordinal is written
            // without a check.
            if (center != null) {
                dest.writeInt(1);
                dest.writeFloat(center.x);
                dest.writeFloat(center.y);
                dest.writeFloat(size);
                dest.writeFloat(scaleX);
                dest.writeFloat(scaleY);
                dest.writeInt(shapeType.ordinal());
                dest.writeFloat(blur);
                dest.writeInt(alpha);
            } else {
                dest.writeInt(0);
            }
        }
    }

    /**
     * An inner class, so it reads and edits the outer controller's items and shares its xfermode.
     */
    public class HistoryTask extends ModernAsyncTask {
        private final HistoryTaskAction action;
        private final int maskWidth;
        private final int maskHeight;
        private final GetMaskBitmapComplition complition;

        /**
         * Makes the list edit of action, then rebuilds a mask of the given size and hands it to
         * complition.
         */
        public HistoryTask(HistoryTaskAction action, int maskWidth, int maskHeight, GetMaskBitmapComplition complition) {
            this.action = action;
            this.maskWidth = maskWidth;
            this.maskHeight = maskHeight;
            this.complition = complition;
        }

        @Override
        protected final void onPostExecute(Object result) {
        }

        @Override
        protected final Object doInBackground() {
            int h;
            int w;
            ArrayList<DrawHistoryItem> drawHistoryItems = items;
            // When allocation returns null, no replay happens and the completion receives null.
            Bitmap bitmap = BitmapManager.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                w = bitmap.getWidth();
                h = bitmap.getHeight();
                // Both paints are reused across all items and carry the SRC mode; the stroke paint
                // uses round joins and caps so brush paths look as they did when drawn.
                Paint strokePaint = new Paint();
                strokePaint.setFilterBitmap(true);
                strokePaint.setAntiAlias(true);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeJoin(Paint.Join.ROUND);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setXfermode(xfermode);
                Paint shapePaint = new Paint();
                shapePaint.setFilterBitmap(true);
                shapePaint.setAntiAlias(true);
                shapePaint.setXfermode(xfermode);
                // White has every bit set, so the ALPHA_8 mask starts fully opaque before replay.
                bitmap.eraseColor(Color.WHITE);
                // Replay the history onto a fully opaque mask
                for (int i = 0; i < drawHistoryItems.size(); i++) {
                    DrawHistoryItem drawHistoryItem = drawHistoryItems.get(i);
                    switch (drawHistoryItem.type) {
                        case DRAW_PATH: {
                            BlurMaskFilter filter;
                            float strokeWidth = drawHistoryItem.strokeWidth;
                            int alpha = drawHistoryItem.alpha;
                            float blur = drawHistoryItem.blur;
                            strokePaint.setStrokeWidth(strokeWidth);
                            strokePaint.setAlpha(alpha);
                            // The filter is reset for every item, because a blur left on the
                            // shared paint by an earlier path would otherwise apply to this one.
                            if (blur > 0f) {
                                filter = new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL);
                            } else {
                                filter = null;
                            }
                            strokePaint.setMaskFilter(filter);
                            canvas.drawPath(drawHistoryItem.path, strokePaint);
                        }
                        break;
                        case DRAW_SHAPE: {
                            BlurMaskFilter filter;
                            int alpha = drawHistoryItem.alpha;
                            float blur = drawHistoryItem.blur;
                            float r = drawHistoryItem.size;
                            PointF point = drawHistoryItem.center;
                            float scaleX = drawHistoryItem.scaleX;
                            float scaleY = drawHistoryItem.scaleY;
                            shapePaint.setAlpha(alpha);
                            // The shape is drawn in a scaled canvas, and the centre is divided by
                            // the scale so it lands back in place: centre (200,100) with scales
                            // 0.5 and 2 becomes (400,50), which scales back to (200,100).
                            canvas.save();
                            float cx = point.x / scaleX;
                            float cy = point.y / scaleY;
                            canvas.scale(scaleX, scaleY);
                            if (blur > 0f) {
                                // Blur is a percentage of size. With size 100 and blur 20, the
                                // filter radius is 20 and the drawn radius shrinks to 80, so the
                                // blurred edge stays near the original extent.
                                filter = new BlurMaskFilter((r * blur) / 100f, BlurMaskFilter.Blur.NORMAL);
                            } else {
                                filter = null;
                            }
                            shapePaint.setMaskFilter(filter);
                            r -= (r * blur) / 100f;
                            // Focal draws a circle, which becomes an ellipse after scaling; every
                            // other type draws a square that becomes a rectangle.
                            if (drawHistoryItem.shapeType == EffectShapeDrawerNew.ShapeType.Focal) {
                                canvas.drawCircle(cx, cy, r, shapePaint);
                            } else {
                                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, shapePaint);
                            }
                            canvas.restore();
                        }
                        break;
                        case CLEAR: {
                            // CLEAR leaves the mask fully transparent, and FILL below makes it
                            // fully opaque again.
                            bitmap.eraseColor(Color.TRANSPARENT);
                        }
                        break;
                        case INVERT: {
                            // Pixels are copied out to a buffer of w*h*4 bytes and inverted by
                            // ImageOp with the same buffer as source and destination. The position
                            // is rewound because copyPixelsToBuffer advanced it, and then the
                            // pixels are copied back and the buffer is freed.
                            int pixelsCount = w * h * 4;
                            ByteBuffer buffer = EffectsUtils.allocBuffer(pixelsCount);
                            bitmap.copyPixelsToBuffer(buffer);
                            ImageOp.invertPixel84buf(buffer, buffer, w, h);
                            ((Buffer) buffer).position(0);
                            bitmap.copyPixelsFromBuffer(buffer);
                            EffectsUtils.freeBuffer(buffer);
                        }
                        break;
                        case FILL: {
                            bitmap.eraseColor(Color.WHITE);
                        }
                    }
                }
            } else {
                bitmap = null;
            }
            // The result is handed over and run is called right here in doInBackground, not in the
            // empty onPostExecute.
            complition.bitmap = bitmap;
            if (bitmap != null) {
                bitmap.isRecycled();
            }
            complition.run();
            return null;
        }

        @Override
        protected final void onPreExecute() {
            // Removing from an empty list does nothing, and HistoryTaskActionNone leaves the list
            // as it is before the replay.
            if (action == HistoryTaskAction.HistoryTaskActionRemoveLastItem) {
                if (items.size() > 0) {
                    items.remove(items.size() - 1);
                }
            } else if (action == HistoryTaskAction.HistoryTaskActionAddMaskInvert) {
                addInvertItem();
            } else if (action == HistoryTaskAction.HistoryTaskActionClearAndAddMaskInvert) {
                clearItems();
                addInvertItem();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
