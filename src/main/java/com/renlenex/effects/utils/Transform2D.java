package com.renlenex.effects.utils;

/**
 * A uniform scale followed by a translation in GL's normalized device space (-1..1, y up), applied
 * to the content after it is letterboxed into the view: a point p goes to p * scale + translation.
 * The post operations act after what is already there. Example: postScale(2) then
 * postTranslate(0.5f, 0) sends (1, 1) to (2.5, 2); the other order sends it to (3, 2).
 */
public class Transform2D {
    private float mScale = 1;
    private float mTranslateX;
    private float mTranslateY;

    /**
     * The identity: scale 1, no translation.
     */
    public static Transform2D create() {
        return new Transform2D();
    }

    public void set(Transform2D transform) {
        mScale = transform.mScale;
        mTranslateX = transform.mTranslateX;
        mTranslateY = transform.mTranslateY;
    }

    public void postTranslate(float dx, float dy) {
        mTranslateX += dx;
        mTranslateY += dy;
    }

    /**
     * Scales about the origin, so the translation is scaled too.
     */
    public void postScale(float scale) {
        mScale *= scale;
        mTranslateX *= scale;
        mTranslateY *= scale;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * The transform as a 4x4 matrix in GL's column-major order, e.g. for Matrix.multiplyMM; the
     * translation sits in elements 12 and 13.
     */
    public float[] getMatrixValues() {
        return new float[]{
                mScale, 0, 0, 0,
                0, mScale, 0, 0,
                0, 0, 1, 0,
                mTranslateX, mTranslateY, 0, 1};
    }
}
