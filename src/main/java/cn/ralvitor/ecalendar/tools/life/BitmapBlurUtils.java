package cn.ralvitor.ecalendar.tools.life;

import android.graphics.Bitmap;

/**
 * Blurred backgrounds: shrink a picture by a factor, then a box blur of the given radius (three
 * passes, close to a gaussian). Null in gives null out. The "recycle" flag lets the blur work in
 * the given (mutable) bitmap instead of a copy.
 */
public class BitmapBlurUtils {

    /** The picture scaled down by factor (at least 1 px each side). */
    public static Bitmap scaleDown(Bitmap src, int factor) {
        if (src == null) {
            return null;
        }
        int f = Math.max(1, factor);
        int w = Math.max(1, src.getWidth() / f);
        int h = Math.max(1, src.getHeight() / f);
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    public static Bitmap blur(Bitmap src, int radius, boolean canReuseInBitmap) {
        if (src == null) {
            return null;
        }
        Bitmap bitmap = canReuseInBitmap && src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box blur pass along rows (horizontal) or columns, from in to out. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                int k = Math.min(len - 1, Math.max(0, i));
                int p = in[index(line, k, w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                int outK = Math.max(0, i - r);
                int inK = Math.min(len - 1, i + r + 1);
                int po = in[index(line, outK, w, horizontal)];
                int pi = in[index(line, inK, w, horizontal)];
                a += (pi >>> 24) - (po >>> 24);
                red += ((pi >> 16) & 0xff) - ((po >> 16) & 0xff);
                g += ((pi >> 8) & 0xff) - ((po >> 8) & 0xff);
                b += (pi & 0xff) - (po & 0xff);
            }
        }
    }

    private static int index(int line, int k, int w, boolean horizontal) {
        return horizontal ? line * w + k : k * w + line;
    }
}
