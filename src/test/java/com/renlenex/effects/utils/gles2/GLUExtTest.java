package com.renlenex.effects.utils.gles2;

import android.graphics.PointF;

import com.renlenex.effects.utils.Transform2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GLUExtTest {

    /**
     * The editor zooms about a point by moving it to the origin, scaling and moving it back: that
     * point stays where it was on screen while the rest spreads out, and view space maps back to
     * GL space exactly.
     */
    @Test
    public void zoomAboutAPointKeepsItInPlace() {
        Transform2D transform = Transform2D.create();
        transform.postTranslate(-0.5f, 0.25f);
        transform.postScale(3);
        transform.postTranslate(0.5f, -0.25f);
        assertEquals(3, transform.getScale(), 0);
        float[] mvp = transform.getMatrixValues();

        // A 200x100 viewport at (10, 20).
        PointF point = new PointF(0.5f, -0.25f);
        GLUExt.convertToViewSpace(point, 10, 20, 200, 100, mvp);
        assertPoint(160, 82.5f, point);
        GLUExt.convertToWorldSpace(point, 10, 20, 200, 100, mvp);
        assertPoint(0.5f, -0.25f, point);

        // The top-left corner goes to (-4, 3.5) in GL space.
        PointF corner = new PointF(-1, 1);
        GLUExt.convertToViewSpace(corner, 10, 20, 200, 100, mvp);
        assertPoint(-290, -105, corner);
        GLUExt.convertToWorldSpace(corner, 10, 20, 200, 100, mvp);
        assertPoint(-1, 1, corner);
    }

    private static void assertPoint(float x, float y, PointF point) {
        assertEquals(x, point.x, 1e-4);
        assertEquals(y, point.y, 1e-4);
    }
}
