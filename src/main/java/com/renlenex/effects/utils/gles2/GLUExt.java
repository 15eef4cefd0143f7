package com.renlenex.effects.utils.gles2;

import android.graphics.PointF;
import android.opengl.Matrix;

/**
 * Conversions between GL space (the model space a model-view-projection matrix takes; x right, y
 * up) and view space (pixels of a viewport at (x, y) of width x height; x right, y down). The two
 * are inverses of each other. Example: with the identity matrix and a 200x100 viewport at (0, 0),
 * (-1, 1) is the view point (0, 0), (1, -1) is (200, 100) and (0, 0) is (100, 50).
 */
public final class GLUExt {

    private GLUExt() {
    }

    /**
     * Projects the GL point through mvp into view space, in place.
     */
    public static void convertToViewSpace(PointF point, int x, int y, int width, int height, float[] mvp) {
        float[] in = {point.x, point.y, 0, 1};
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, mvp, 0, in, 0);
        float ndcX = out[0] / out[3];
        float ndcY = out[1] / out[3];
        point.set(x + (ndcX + 1) * width / 2f, y + (1 - ndcY) * height / 2f);
    }

    /**
     * Maps the view point back through the inverse of mvp into GL space, in place. A matrix with
     * no inverse leaves the point as it is.
     */
    public static void convertToWorldSpace(PointF point, int x, int y, int width, int height, float[] mvp) {
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, mvp, 0)) {
            return;
        }
        float[] in = {(point.x - x) * 2f / width - 1, 1 - (point.y - y) * 2f / height, 0, 1};
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, in, 0);
        point.set(out[0] / out[3], out[1] / out[3]);
    }
}
