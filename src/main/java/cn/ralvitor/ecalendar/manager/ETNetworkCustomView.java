package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.util.AttributeSet;

import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.ralvitor.eloader.image.ImageLoader;

/**
 * The app's network image/GIF view: ETNetCustomView on the shared loader.
 */
public class ETNetworkCustomView extends ETNetCustomView {
    public ETNetworkCustomView(Context context) {
        super(context);
    }

    public ETNetworkCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ImageLoader getImageLoader() {
        return ImageLoaderManager.getInstance(getContext()).getImageLoader();
    }

    public void loadImage(String url, int placeholderResId) {
        loadImage(url, placeholderResId, null);
    }

    /**
     * Loads url (disk and memory cached), showing placeholderResId meanwhile.
     */
    public void loadImage(String url, int placeholderResId, ImageStateListener listener) {
        try {
            load(url, placeholderResId, listener, false, false);
        } catch (Exception e) {
            // load only throws when no loader is supplied, and this class supplies one
            e.printStackTrace();
        }
    }

    public void load(String url, int placeholderResId, ImageStateListener listener) {
        loadImage(url, placeholderResId, listener);
    }
}
