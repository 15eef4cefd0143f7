package com.renlenex.effects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;

/**
 * EffectsWrapper.blending follows GLBlendInstruction's shader: each mode's formula, fade, mask and
 * premultiplication.
 */
@RunWith(RobolectricTestRunner.class)
public class BlendingTest {

    private static final int[] SOURCE = {200, 100, 50, 255};
    private static final int[] EFFECT = {100, 150, 245, 255};
    /**
     * Expected RGBA per mode number, worked out from the shader's formulas with both pixels opaque.
     */
    private static final int[][] MODES = {
            {100, 150, 245, 255},  // Normal
            {78, 59, 48, 255},  // Multiply
            {222, 191, 247, 255},  // Screen
            {157, 127, 239, 255},  // Overlay
            {100, 100, 50, 255},  // Darken
            {200, 150, 245, 255},  // Lighten
            {255, 247, 255, 255},  // ColorDodge
            {57, 0, 204, 255},  // ColorBurn
            {135, 137, 239, 255},  // SoftLight
            {188, 118, 96, 255},  // HardLight
            {100, 50, 195, 255},  // Difference
            {143, 132, 199, 255},  // Exclusion
            {0, 0, 0, 0},  // Clear
            {200, 100, 50, 255},  // Copy
            {200, 100, 50, 255},  // SourceIn
            {0, 0, 0, 0},  // SourceOut
            {200, 100, 50, 255},  // SourceAtop
            {100, 150, 245, 255},  // DestinationOver
            {100, 150, 245, 255},  // DestinationIn
            {0, 0, 0, 0},  // DestinationOut
            {100, 150, 245, 255},  // DestinationAtop
            {0, 0, 0, 0},  // XOR
            {45, 0, 40, 255},  // PlusDarker
            {255, 250, 255, 255},  // PlusLighter
    };

    private static ByteBuffer pixel(int... values) {
        ByteBuffer buffer = EffectsWrapper.allocNativeBuffer(values.length);
        for (int i = 0; i < values.length; i++) {
            buffer.put(i, (byte) values[i]);
        }
        return buffer;
    }

    private static int[] blend(int[] source, int mode, int fade, ByteBuffer mask) {
        ByteBuffer out = pixel(0, 0, 0, 0);
        int taskId = EffectsWrapper.obtainEffectInstanceID();
        EffectsWrapper.blending(pixel(source), pixel(EFFECT), mask, out, 1, 1, true, true, true, mode, fade, true, taskId);
        EffectsWrapper.releaseEffectInstanceID(taskId);
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            result[i] = out.get(i) & 0xff;
        }
        return result;
    }

    @Test
    public void eachModeFadeMaskAndPremultiplication() {
        for (int mode = 0; mode < MODES.length; mode++) {
            assertArrayEquals("mode " + mode, MODES[mode], blend(SOURCE, mode, 0, null));
        }
        // fade 40: 0.4 * source + 0.6 * effect before blending.
        assertArrayEquals(new int[]{140, 130, 167, 255}, blend(SOURCE, 0, 40, null));
        // mask alpha 0.2: a fifth of the way from the source to the Multiply result.
        assertArrayEquals(new int[]{176, 92, 50, 255}, blend(SOURCE, 1, 0, pixel(51)));
        // The effect takes the source's alpha and the result is premultiplied.
        assertArrayEquals(new int[]{50, 75, 123, 128}, blend(new int[]{200, 100, 50, 128}, 0, 0, null));
    }
}
