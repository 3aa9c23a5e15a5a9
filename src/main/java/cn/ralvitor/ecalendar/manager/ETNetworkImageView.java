/*
 * A network image view whose getImageLoader hands back the loader held by ImageLoaderManager, so
 * every instance shares one loader and its caches.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.util.AttributeSet;

import cn.ralvitor.eloader.image.ETNetImageView;
import cn.ralvitor.eloader.image.ImageLoader;

/**
 * The app's network image view: ETNetImageView on the shared loader.
 */
public class ETNetworkImageView extends ETNetImageView {
    public ETNetworkImageView(Context context) {
        super(context);
    }

    public ETNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ImageLoader getImageLoader() {
        // The manager builds the loader on its first getInstance call and returns that same loader
        // afterwards.
        return ImageLoaderManager.getInstance(getContext()).getImageLoader();
    }
}
