package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.eloader.core.ImageOptions;

/**
 * Fetches a picture into the disk cache and reports its local file, for places that need a
 * file rather than a view (home-screen widgets read it with RemoteViews).
 */
public class ImageLoader {

    public interface ImageLoadCallback {
        /** path: the local file holding the picture. Not called when the download fails. */
        void onLoaded(String path);
    }

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public void load(final String url, final ImageLoadCallback callback) {
        final ImageLoaderManager manager = ImageLoaderManager.getInstance(context);
        manager.getImageLoader().load(url, new cn.ralvitor.eloader.image.ImageLoader.ImageLoadListener() {
            @Override
            public void onResult(cn.ralvitor.eloader.image.ImageLoader.ImageResult result, boolean fromCache) {
                String path = manager.getCachedPath(url, -1);
                // a picture loaded in memory only (no file on disk) can't be handed on as a file
                if (callback != null && !TextUtils.isEmpty(path) && !isRemote(path)) {
                    callback.onLoaded(path);
                }
            }
        }, -1, ImageOptions.LoadMode.AUTO, false, false);
    }

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://");
    }
}
