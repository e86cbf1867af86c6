package ir.quavinix.app;

/**
 * Image normalization for OCR. Converts to gray and removes a coarse
 * illumination/background estimate (divide-by-blurred-background), which flattens
 * uneven shading and lifts faint text. Pure arrays, no Android types.
 */
final class FormImage {
    private FormImage() {}

    /**
     * BT.601 luma weights summing to 1, so each result stays in 0..255; alpha is ignored and the
     * cast truncates.
     */
    static int[] gray(int[] argb) {
        int[] g = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, gg = (p >> 8) & 0xff, b = p & 0xff;
            g[i] = (int) (0.299f * r + 0.587f * gg + 0.114f * b);
        }
        return g;
    }

    /** Box blur (radius r) over a w*h gray array, using integer running sums. */
    private static void box(int[] src, int[] dst, int w, int h, int r) {
        // The horizontal pass writes to tmp so the vertical pass reads finished rows rather than a
        // half-overwritten src.
        int[] tmp = new int[src.length];
        // horizontal
        for (int y = 0; y < h; y++) {
            long sum = 0; int row = y * w;
            // Indices are clamped, so edge pixels repeat; the first window for x = 0 covers -r..r.
            for (int x = -r; x <= r; x++) sum += src[row + Math.min(w - 1, Math.max(0, x))];
            for (int x = 0; x < w; x++) {
                // The window always counts 2r+1 samples; r = 5 divides by 11.
                tmp[row + x] = (int) (sum / (2 * r + 1));
                int add = src[row + Math.min(w - 1, x + r + 1)];
                int rem = src[row + Math.max(0, x - r)];
                sum += add - rem;
            }
        }
        // vertical
        for (int x = 0; x < w; x++) {
            long sum = 0;
            for (int y = -r; y <= r; y++) sum += tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = (int) (sum / (2 * r + 1));
                int add = tmp[Math.min(h - 1, y + r + 1) * w + x];
                int rem = tmp[Math.max(0, y - r) * w + x];
                sum += add - rem;
            }
        }
    }

    /**
     * Remove the smooth background: bg = heavily blurred gray; out = gray * 255 / bg,
     * clipped. This whitens the paper while keeping ink.
     * Downsamples to ~1/8 scale for the blur.
     */
    static int[] normalize(int[] gray, int w, int h) {
        int s = 8;
        // Keeps at least one cell so tiny images still get a background; 2000x1500 gives 250x187.
        int sw = Math.max(1, w / s), sh = Math.max(1, h / s);
        int[] small = new int[sw * sh];
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                long sum = 0; int c = 0;
                // Right and bottom blocks may be partial, so c counts only the pixels actually
                // summed.
                for (int yy = y * s; yy < Math.min(h, y * s + s); yy++)
                    for (int xx = x * s; xx < Math.min(w, x * s + s); xx++) { sum += gray[yy * w + xx]; c++; }
                small[y * sw + x] = c == 0 ? 255 : (int) (sum / c);
            }
        int[] b1 = new int[small.length], b2 = new int[small.length];
        // Two radius-5 passes at 1/8 scale smooth over about 11 cells, roughly 88 original pixels.
        box(small, b1, sw, sh, 5);
        box(b1, b2, sw, sh, 5);               // background estimate at small scale
        int[] out = new int[gray.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Clamped because w/s and h/s can point past the last cell when w or h is not a
                // multiple of 8.
                int bg = b2[Math.min(sh - 1, y / s) * sw + Math.min(sw - 1, x / s)];
                // An all-black background would otherwise divide by zero.
                if (bg < 1) bg = 1;
                // Gray 100 over background 200 gives 127; pixels brighter than their background
                // clip to 255.
                int v = gray[y * w + x] * 255 / bg;
                out[y * w + x] = v > 255 ? 255 : v;
            }
        return out;
    }

    /** gray (single-channel ints) -> opaque ARGB, for Tesseract's Bitmap input. */
    static int[] toArgb(int[] gray) {
        int[] a = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            int v = gray[i];
            a[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        return a;
    }
}
