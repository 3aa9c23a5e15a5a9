package cn.ralvitor.eloader.image;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;

/**
 * ETImageView that shows a network or local picture: the placeholder first, then the loaded
 * bitmap (circle/rounded through ETImageView's display mode), or the error image if one is set.
 * Subclasses supply the ImageLoader.
 */
public abstract class ETNetImageView extends ETImageView {

    /**
     * Callers name the two callbacks differently; each name hands on to the next, so a listener
     * overrides whichever pair it uses. The String is the address that failed.
     */
    public interface ImageStateListener {
        default void onLoaded(ETNetImageView view) {
            onLoadSuccess(view);
        }

        default void onLoadSuccess(ETNetImageView view) {
            onImageLoaded(view);
        }

        default void onImageLoaded(ETNetImageView view) {
            onLoadSuccuss(view);
        }

        default void onLoadSuccuss(ETNetImageView view) {
        }

        default void onError(ETNetImageView view, String url) {
            onLoadFailed(view, url);
        }

        default void onLoadFailed(ETNetImageView view, String url) {
            onImageFailed(view, url);
        }

        default void onImageFailed(ETNetImageView view, String url) {
            onLoadError(view, url);
        }

        default void onLoadError(ETNetImageView view, String url) {
        }
    }

    public interface ImageLoadListener extends ImageStateListener {
    }

    public interface OnImageLoadListener extends ImageStateListener {
    }

    public interface LoadListener extends ImageStateListener {
    }

    public interface LoadCallback extends ImageStateListener {
    }

    private String url = "";
    private int placeholderResId;
    private int errorResId;
    private ImageStateListener listener;
    private ImageLoader.ImageResult currentTask;
    private boolean loaded;
    private boolean animateOnShow;
    private boolean isRecyclerView;
    /** A load cut short by leaving the window, to be started again on return. */
    private boolean reloadOnAttach;

    public ETNetImageView(Context context) {
        super(context);
    }

    public ETNetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract ImageLoader getImageLoader();

    public void loadImage(String url, int placeholderResId) {
        loadImage(url, placeholderResId, null);
    }

    /**
     * Shows placeholderResId (-1: a blank grey box, see ETImageView) and loads url, a network
     * address or a local path. Loading the address already shown or loading again does nothing
     * but tell the new listener.
     */
    public void loadImage(String url, int placeholderResId, ImageStateListener l) {
        this.listener = l;
        this.placeholderResId = placeholderResId;
        String newUrl = url == null ? "" : url;
        if (TextUtils.isEmpty(newUrl)) {
            cancelTask();
            this.url = "";
            setImageResource(placeholderResId);
            if (l != null) {
                l.onError(this, newUrl);
            }
            return;
        }
        if (newUrl.equals(this.url) && currentTask != null && !currentTask.isCancelled()) {
            if (loaded && l != null) {
                l.onLoaded(this);
            }
            return;
        }
        cancelTask();
        this.url = newUrl;
        loaded = false;
        setImageResource(placeholderResId);
        startLoad();
    }

    public void loadImageWithListener(String url, int placeholderResId, ImageStateListener l) {
        loadImage(url, placeholderResId, l);
    }

    public void loadImageWithCallback(String url, int placeholderResId, ImageStateListener l) {
        loadImage(url, placeholderResId, l);
    }

    public void load(String url, int placeholderResId, ImageStateListener l) {
        loadImage(url, placeholderResId, l);
    }

    /** A picture behind other content (e.g. a card's background). */
    public void loadBackgroundImage(String url, int placeholderResId) {
        loadImage(url, placeholderResId, null);
    }

    public void setImageUrl(String url, int placeholderResId) {
        loadImage(url, placeholderResId, null);
    }

    /** The loader reads local paths as well as addresses. */
    public void loadImageFromFile(String path, int placeholderResId) {
        loadImage(path, placeholderResId, null);
    }

    public void loadLocalImage(String path, int placeholderResId) {
        loadImage(path, placeholderResId, null);
    }

    private void startLoad() {
        final String requested = url;
        currentTask = getImageLoader().load(requested, new ImageLoader.ImageLoadListener() {
            @Override
            public void onResult(ImageLoader.ImageResult result, boolean fromCache) {
                if (!requested.equals(url) || result.getBitmap() == null) {
                    return;
                }
                loaded = true;
                setImageBitmap(result.getBitmap());
                if (!fromCache && animateOnShow) {
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(ETNetImageView.this, View.ALPHA, 0.4f, 1.0f);
                    alpha.setDuration(250);
                    alpha.start();
                }
                if (listener != null) {
                    listener.onLoaded(ETNetImageView.this);
                }
            }

            @Override
            public void onError(LoadError error) {
                if (!requested.equals(url)) {
                    return;
                }
                currentTask = null;
                if (errorResId != 0) {
                    setImageResource(errorResId);
                }
                if (listener != null) {
                    listener.onError(ETNetImageView.this, requested);
                }
            }
        }, getViewWidth(), ImageOptions.LoadMode.AUTO, false, false);
    }

    private void cancelTask() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        reloadOnAttach = false;
    }

    public void setErrorImageResId(int errorResId) {
        this.errorResId = errorResId;
    }

    /** Fade the picture in when it arrives from disk or network. */
    public void setIsAnimationShow(boolean isAnimationShow) {
        this.animateOnShow = isAnimationShow;
    }

    /**
     * In a RecyclerView items leave and rejoin the window while scrolling; a load under way then
     * goes on instead of being cancelled on detach.
     */
    public void setIsRecyclerView(boolean isRecyclerView) {
        this.isRecyclerView = isRecyclerView;
    }

    /**
     * Stops any load and drops the picture (the bitmap itself stays in the loader's memory
     * cache, which may still hand it to other views). The next loadImage starts afresh.
     */
    public void releaseImage() {
        cancelTask();
        url = "";
        loaded = false;
        setImageDrawable(null);
    }

    public void recycle() {
        releaseImage();
    }

    public void release() {
        releaseImage();
    }

    public void clearImage() {
        releaseImage();
    }

    /**
     * Laid-out width; before layout a positive layout width; else the screen width.
     */
    public int getViewWidth() {
        int width = getWidth();
        if (width <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                width = params.width;
            }
            if (width <= 0) {
                width = getResources().getDisplayMetrics().widthPixels;
            }
        }
        return width;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (reloadOnAttach && !TextUtils.isEmpty(url)) {
            reloadOnAttach = false;
            startLoad();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isRecyclerView && currentTask != null && !loaded) {
            currentTask.cancel();
            currentTask = null;
            reloadOnAttach = true;
        }
        super.onDetachedFromWindow();
    }
}
