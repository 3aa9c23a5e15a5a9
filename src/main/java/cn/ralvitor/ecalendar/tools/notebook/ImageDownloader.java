/*
 * Downloads a picture from a web address, decodes it at a reduced size and saves it as a JPEG, all
 * on the calling thread. download reads the whole response into memory, decodes it once for bounds
 * only, picks a power-of-two sample size from maxWidth, decodes it again at that size, and writes
 * the file into dir, or into the system temp folder when dir is empty.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a web picture into a folder (runs on the calling thread, so callers use a worker),
 * scaled down to maxWidth pixels wide. Returns {local path, "width,height"}; {"", ""} on failure.
 */
public class ImageDownloader {
    /**
     * Shared instance; the class has no state of its own, so every caller gets the same object.
     */
    private static ImageDownloader instance;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    public String[] downloadImage(String url, String dir, int maxWidth) {
        return download(url, dir, maxWidth);
    }

    public String[] download(String url, String dir, int maxWidth) {
        String[] result = {"", ""};
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout throws, is caught below, and leaves the
            // result empty.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decode fills outWidth without allocating pixels, so the sample size can
            // be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            // Doubles the sample while a further halving would still be at least maxWidth wide, so
            // the result stays at least maxWidth wide. Example: 3000 wide, maxWidth 800: 3000/2 =
            // 1500 ≥ 800 gives sample 2, then 3000/4 = 750 < 800 stops, so the saved picture is
            // about 1500 wide. A maxWidth of 0 or less keeps full size.
            while (maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) {
                return result;
            }
            File folder = new File(TextUtils.isEmpty(dir) ? System.getProperty("java.io.tmpdir") : dir);
            folder.mkdirs();
            // The name comes from the url's hash, so downloading the same url again overwrites the
            // same file.
            File file = new File(folder, Integer.toHexString(url.hashCode()) + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            result[0] = file.getPath();
            // Reports the size of the sampled bitmap, not of the original picture.
            result[1] = bitmap.getWidth() + "," + bitmap.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
