/*
 * Tests FormImage's pixel helpers with exact expected values, so any change to weights, rounding
 * or cell handling shows up here. In the small normalize case, the pixel 100 against the mean 183
 * gives 139, which matches 100 * 255 / 183 truncated, while 200 is capped at 255.
 */
package ir.quavinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormImageTest {
    @Test
    public void grayWeighsTheChannelsAndIgnoresAlpha() {
        // Pure red, green and blue give 76, 149 and 29, near 0.299, 0.587 and 0.114 of 255; the
        // fully transparent blue still gives 29.
        assertArrayEquals(new int[]{76, 149, 29, 29, 0},
                FormImage.gray(new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x000000FF, 0xFF000000}));
    }

    @Test
    public void normalizeFlattensAnUnevenBackgroundAndKeepsInk() {
        // 203x101 is no multiple of 8; the paper darkens from 240 on the left to 120 on the right.
        int w = 203, h = 101;
        int[] gray = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) gray[y * w + x] = 240 - 120 * x / (w - 1);
        // Ink sits at x = 10, 50, 90, 130 and 170 on row 50, e.g. 235 / 4 = 58 at x = 10.
        for (int x = 10; x < w; x += 40) gray[50 * w + x] = gray[50 * w + x] / 4;   // ink
        int[] out = FormImage.normalize(gray, w, h);
        for (int i = 0; i < out.length; i++) {
            boolean ink = i / w == 50 && i % w >= 10 && (i % w - 10) % 40 == 0;
            // Every pixel is checked, including those in the partial cells past x = 200 and y =
            // 96.
            assertTrue(i + ": " + out[i], ink ? out[i] < 80 : out[i] >= 220);
        }
        // An image smaller than one cell still gets a background: its mean, 183.
        assertArrayEquals(new int[]{255, 255, 139, 255, 255, 255},
                FormImage.normalize(new int[]{200, 200, 100, 200, 200, 200}, 3, 2));
    }

    @Test
    public void toArgbMakesOpaqueGrayPixels() {
        // One gray value goes into red, green and blue, with alpha 0xFF.
        assertArrayEquals(new int[]{0xFF000000, 0xFF121212, 0xFFFFFFFF}, FormImage.toArgb(new int[]{0, 0x12, 255}));
    }
}
