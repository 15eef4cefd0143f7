package com.renlenex.effects.utils.matrix;

import android.opengl.Matrix;

/**
 * A 4x4 matrix held as 16 floats in GL's column-major order, as glUniformMatrix4fv and
 * android.opengl.Matrix take them. A new matrix is the identity.
 */
public class Matrix4 {
    private final float[] mValues = new float[16];

    public Matrix4() {
        Matrix.setIdentityM(mValues, 0);
    }

    /**
     * Becomes a scale of x and y (z and w kept), e.g. setScale(1, -1) flips vertically.
     */
    public Matrix4 setScale(float x, float y) {
        Matrix.setIdentityM(mValues, 0);
        mValues[0] = x;
        mValues[5] = y;
        return this;
    }

    /**
     * Copies the first 16 values.
     */
    public Matrix4 set(float[] values) {
        System.arraycopy(values, 0, mValues, 0, 16);
        return this;
    }

    /**
     * The backing array itself, not a copy.
     */
    public float[] getValues() {
        return mValues;
    }
}
