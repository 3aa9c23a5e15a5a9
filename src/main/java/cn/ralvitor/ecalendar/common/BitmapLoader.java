package cn.ralvitor.ecalendar.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads local pictures at a bounded size and writes the app's own copies of picked pictures:
 * turned upright by the orientation the picker reports, at most MAX_SIDE px on the long side,
 * as JPEG in AppConfig.imageDir.
 */
public class BitmapLoader {
    private static final int MAX_SIDE = 1600;
    private static final int JPEG_QUALITY = 85;
    private static int sequence = 0;

    /**
     * Decodes the file at path reduced (by powers of two) until it fits maxWidth x maxHeight, or
     * null when it can't be read.
     */
    public Bitmap loadBitmap(String path, float maxWidth, float maxHeight) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (bounds.outWidth / sample > maxWidth || bounds.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Writes the app's copy of the picture at src, rotated by orientation degrees, and returns
     * its path (null when src is no readable picture). fromOutside (a picture shared by another
     * app) always gets a new copy; otherwise a picture already in the app's image dir that needs
     * no turning or shrinking is used as it is.
     */
    public String compressImage(String src, int orientation, boolean fromOutside) {
        if (TextUtils.isEmpty(src) || !new File(src).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int degrees = ((orientation % 360) + 360) % 360;
        File dir = new File(AppConfig.imageDir);
        if (!fromOutside && degrees == 0 && Math.max(bounds.outWidth, bounds.outHeight) <= MAX_SIDE
                && dir.equals(new File(src).getParentFile())) {
            return src;
        }
        Bitmap bitmap = loadBitmap(src, MAX_SIDE * 2, MAX_SIDE * 2);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (degrees != 0 || scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(degrees);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) {
                bitmap.recycle();
                bitmap = turned;
            }
        }
        if (!dir.exists() && !dir.mkdirs()) {
            bitmap.recycle();
            return null;
        }
        File out = new File(dir, nextName());
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                out.delete();
                return null;
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            out.delete();
            return null;
        } finally {
            bitmap.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String processImage(String src, int orientation, boolean fromOutside) {
        return compressImage(src, orientation, fromOutside);
    }

    public String saveImage(String src, int orientation, boolean fromOutside) {
        return compressImage(src, orientation, fromOutside);
    }

    private static synchronized String nextName() {
        sequence++;
        return "img_" + System.currentTimeMillis() + "_" + sequence + ".jpg";
    }
}
