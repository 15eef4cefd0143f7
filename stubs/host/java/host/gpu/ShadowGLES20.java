// Stand-in for the device's GPU: a Robolectric shadow of android.opengl.GLES20 that hands the
// project's GL ES 2.0 calls to Mesa's software renderer through LWJGL, on the render thread of
// ShadowGLSurfaceView. Only the calls the project makes are here.
package host.gpu;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.lwjgl.opengles.GLES20;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.LongConsumer;

/**
 * A thread with no current context gets what Android gives it: the call does nothing and returns
 * 0 (or null). Arrays with an offset are passed as that part of the array; buffers must be
 * direct, and GL reads them from their position. GL_RGBA / GL_UNSIGNED_BYTE data is in the byte
 * order a Bitmap stores ARGB_8888 in (R, G, B, A on Android); on a host whose bitmaps store
 * B, G, R, A, red and blue are exchanged on the way to Mesa and on the way back.
 */
@Implements(android.opengl.GLES20.class)
public class ShadowGLES20 {

    private static boolean current() {
        return ShadowGLSurfaceView.CONTEXT_CURRENT.get();
    }

    /** Whether this host's bitmaps store ARGB_8888 as B, G, R, A; found on first use. */
    private static Boolean bitmapsBgra;

    private static boolean exchangesRedAndBlue(int format, int type) {
        if (format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            return false;
        }
        if (bitmapsBgra == null) {
            Bitmap red = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteBuffer bytes = ByteBuffer.allocate(4);
            red.copyPixelsToBuffer(bytes);
            bitmapsBgra = bytes.get(0) == 0;
        }
        return bitmapsBgra;
    }

    /** Exchanges the first and third byte of each 4-byte pixel of width x height at address. */
    private static void exchangeRedAndBlue(long address, int width, int height) {
        for (long p = address, end = address + 4L * width * height; p < end; p += 4) {
            byte first = MemoryUtil.memGetByte(p);
            MemoryUtil.memPutByte(p, MemoryUtil.memGetByte(p + 2));
            MemoryUtil.memPutByte(p + 2, first);
        }
    }

    /**
     * Runs upload with the address of the pixels in GL_RGBA order: a copy with red and blue
     * exchanged where this host's order differs, so that the caller's buffer stays as it is.
     */
    private static void upload(int width, int height, int format, int type, Buffer pixels, LongConsumer upload) {
        if (pixels == null || !exchangesRedAndBlue(format, type)) {
            upload.accept(address(pixels));
            return;
        }
        ByteBuffer copy = MemoryUtil.memAlloc(4 * width * height);
        try {
            MemoryUtil.memCopy(address(pixels), MemoryUtil.memAddress(copy), 4L * width * height);
            exchangeRedAndBlue(MemoryUtil.memAddress(copy), width, height);
            upload.accept(MemoryUtil.memAddress(copy));
        } finally {
            MemoryUtil.memFree(copy);
        }
    }

    static long address(Buffer buffer) {
        if (buffer == null) {
            return 0;
        }
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("the GPU stand-in takes direct buffers only");
        }
        return MemoryUtil.memAddress(buffer);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        if (current()) GLES20.glActiveTexture(texture);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        if (current()) GLES20.glAttachShader(program, shader);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        if (current()) GLES20.glBindFramebuffer(target, framebuffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        if (current()) GLES20.glBindTexture(target, texture);
    }

    @Implementation
    protected static void glBlendFunc(int sfactor, int dfactor) {
        if (current()) GLES20.glBlendFunc(sfactor, dfactor);
    }

    @Implementation
    protected static void glClear(int mask) {
        if (current()) GLES20.glClear(mask);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        if (current()) GLES20.glClearColor(red, green, blue, alpha);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        if (current()) GLES20.glCompileShader(shader);
    }

    @Implementation
    protected static int glCreateProgram() {
        return current() ? GLES20.glCreateProgram() : 0;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return current() ? GLES20.glCreateShader(type) : 0;
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        // An array shorter than offset + n is padded with zeros by Arrays.copyOfRange here, so the
        // call goes on with 0 for the missing names. Android's GLES20 throws
        // IllegalArgumentException for such an array, and for a null array or a negative offset,
        // before it calls GL. Here a negative offset gives ArrayIndexOutOfBoundsException and a
        // null array gives NullPointerException.
        if (current()) GLES20.glDeleteFramebuffers(Arrays.copyOfRange(framebuffers, offset, offset + n));
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        if (current()) GLES20.glDeleteProgram(program);
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        if (current()) GLES20.glDeleteShader(shader);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        // As with framebuffers, a short array is zero-padded here, where Android throws
        // IllegalArgumentException.
        if (current()) GLES20.glDeleteTextures(Arrays.copyOfRange(textures, offset, offset + n));
    }

    @Implementation
    protected static void glDisable(int cap) {
        if (current()) GLES20.glDisable(cap);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        if (current()) GLES20.glDrawArrays(mode, first, count);
    }

    @Implementation
    protected static void glEnable(int cap) {
        if (current()) GLES20.glEnable(cap);
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        if (current()) GLES20.glEnableVertexAttribArray(index);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        if (current()) GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        if (current()) {
            int[] names = new int[n];
            GLES20.glGenFramebuffers(names);
            // GL makes the names before the copy, so an array too short for n fails here with
            // ArrayIndexOutOfBoundsException after n names have been generated. Android throws
            // IllegalArgumentException and generates none.
            System.arraycopy(names, 0, framebuffers, offset, n);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        if (current()) {
            int[] names = new int[n];
            GLES20.glGenTextures(names);
            System.arraycopy(names, 0, textures, offset, n);
        }
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return current() ? GLES20.glGetAttribLocation(program, name) : 0;
    }

    @Implementation
    protected static int glGetError() {
        return current() ? GLES20.glGetError() : 0;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (current()) {
            int[] values = Arrays.copyOfRange(params, offset, params.length);
            GLES20.glGetIntegerv(pname, values);
            System.arraycopy(values, 0, params, offset, values.length);
        }
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return current() ? GLES20.glGetProgramInfoLog(program) : null;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (current()) {
            int[] value = new int[1];
            GLES20.glGetProgramiv(program, pname, value);
            params[offset] = value[0];
        }
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return current() ? GLES20.glGetShaderInfoLog(shader) : null;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (current()) {
            int[] value = new int[1];
            GLES20.glGetShaderiv(shader, pname, value);
            params[offset] = value[0];
        }
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return current() ? GLES20.glGetUniformLocation(program, name) : 0;
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        if (current()) GLES20.glLinkProgram(program);
    }

    @Implementation
    protected static void glPixelStorei(int pname, int param) {
        if (current()) GLES20.glPixelStorei(pname, param);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (current()) {
            GLES20.nglReadPixels(x, y, width, height, format, type, address(pixels));
            if (exchangesRedAndBlue(format, type)) {
                exchangeRedAndBlue(address(pixels), width, height);
            }
        }
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        if (current()) GLES20.glShaderSource(shader, string);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        if (current()) upload(width, height, format, type, pixels,
                address -> GLES20.nglTexImage2D(target, level, internalformat, width, height, border, format, type, address));
    }

    @Implementation
    protected static void glTexParameterf(int target, int pname, float param) {
        if (current()) GLES20.glTexParameterf(target, pname, param);
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                          int format, int type, Buffer pixels) {
        if (current()) upload(width, height, format, type, pixels,
                address -> GLES20.nglTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, address));
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        if (current()) GLES20.glUniform1f(location, x);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        if (current()) GLES20.glUniform1i(location, x);
    }

    @Implementation
    protected static void glUniform1iv(int location, int count, int[] v, int offset) {
        // count values are taken from offset, and a short array is zero-padded here rather than
        // refused with IllegalArgumentException as on Android.
        if (current()) GLES20.glUniform1iv(location, Arrays.copyOfRange(v, offset, offset + count));
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        // Two floats per vec2, so count 3 reads six floats from offset, with the same zero padding
        // for a short array.
        if (current()) GLES20.glUniform2fv(location, Arrays.copyOfRange(v, offset, offset + 2 * count));
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // Sixteen floats per matrix, so count 2 reads 32 floats from offset, with the same zero
        // padding for a short array.
        if (current()) GLES20.glUniformMatrix4fv(location, transpose, Arrays.copyOfRange(value, offset, offset + 16 * count));
    }

    @Implementation
    protected static void glUseProgram(int program) {
        if (current()) GLES20.glUseProgram(program);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (current()) GLES20.nglVertexAttribPointer(index, size, type, normalized, stride, address(ptr));
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        if (current()) GLES20.glViewport(x, y, width, height);
    }
}
