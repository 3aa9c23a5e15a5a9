package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.graphics.Bitmap;

import cn.ralvitor.eloader.image.ImageLoader;

/**
 * The app's one image loader (memory cache + disk cache in the app cache dir), shared by the
 * network image views, notifications, widgets and share screens.
 */
public class ImageLoaderManager {
    private static ImageLoaderManager instance;
    private final ImageLoader imageLoader;

    private ImageLoaderManager(Context context) {
        imageLoader = new ImageLoader(context);
    }

    public static synchronized ImageLoaderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderManager(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The local file holding url once it has been downloaded, else url itself (callers test for
     * a leading "http"). The disk cache keeps the original file, so every width maps to it.
     */
    public String getCachedPath(String url, int width) {
        return imageLoader.getCachedPath(url);
    }

    public String getImagePath(String url, int width) {
        return getCachedPath(url, width);
    }

    /**
     * Decodes path for width into the memory cache now, so the views that show it next get it
     * at once.
     */
    public Bitmap loadBitmap(String path, int width) {
        return imageLoader.loadBitmap(path, width);
    }

    /**
     * The address to hand on (e.g. to a share) for the picture shown at width: the loader fetches
     * the original and scales it on the device, so it is the picture's own address, or its local
     * copy once downloaded.
     */
    public String getThumbUrl(String url, int width) {
        return imageLoader.getCachedPath(url);
    }
}
