// Stand-in for the device's GPU: a Robolectric shadow of android.opengl.GLUtils that uploads a
// Bitmap's pixels through the GLES20 stand-in (ShadowGLES20), as Android's GLUtils does.
package host.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pixels go up as the bitmap stores them: alpha-premultiplied, rows top first, four bytes for
 * ARGB_8888 (which ShadowGLES20 hands to Mesa as RGBA) and one alpha byte for ALPHA_8.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int format = bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? GLES20.GL_ALPHA : GLES20.GL_RGBA;
        GLES20.glTexImage2D(target, level, format, bitmap.getWidth(), bitmap.getHeight(), border, format,
                GLES20.GL_UNSIGNED_BYTE, pixels(bitmap));
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap, int format, int type) {
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, bitmap.getWidth(), bitmap.getHeight(), format, type,
                pixels(bitmap));
    }

    private static ByteBuffer pixels(Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        return pixels;
    }
}
