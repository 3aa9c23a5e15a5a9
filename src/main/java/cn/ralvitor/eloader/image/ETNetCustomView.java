/*
 * RelativeLayout that shows a network image through an ImageLoader supplied by a subclass, with a
 * resource placeholder and an optional error image. It holds an ETImageView for still images and,
 * once a GIF is needed, a lazily added GifImageView drawn on top; each display step shows one of
 * the two and hides the other. load stores the request and calls loadImage, which starts or reuses
 * the loader task kept in currentTask. The task's callback goes to showResult, which picks the
 * view by result type, notifies the listener and may fade the layout in. The direct setters and
 * detaching cancel and clear currentTask.
 */
package cn.ralvitor.eloader.image;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public abstract class ETNetCustomView extends RelativeLayout {
    
    // 加载图片地址,默认没有数据
    private String url = null;
    /**
     * Placeholder resource, shown for an empty url, before the view has a usable size, while a new
     * task runs, and when a result has no bitmap.
     */
    private int resId;
    private ETImageView imageView;
    private GifImageView gifView;
    private boolean animateOnShow = false;

    // Callers name the callbacks differently: each name hands on to the next.
    public interface ImageStateListener{
        /**
         * The view itself calls only onLoaded and onError. An implementation may override any name
         * further along either chain and still be called, but overriding an earlier name stops the
         * later ones.
         */
        default void onLoaded(ETNetCustomView view) { onImageLoaded(view); }
        default void onImageLoaded(ETNetCustomView view) { onLoadSuccess(view); }
        default void onLoadSuccess(ETNetCustomView view) { onSuccess(view); }
        default void onSuccess(ETNetCustomView view) { }
        default void onError(ETNetCustomView view,String msg) { onFail(view, msg); }
        default void onFail(ETNetCustomView view, String msg) { onFailed(view, msg); }
        default void onFailed(ETNetCustomView view, String msg) { onImageError(view, msg); }
        default void onImageError(ETNetCustomView view, String msg) { onImageLoadFailed(view, msg); }
        default void onImageLoadFailed(ETNetCustomView view, String msg) { onLoadFailed(view, msg); }
        default void onLoadFailed(ETNetCustomView view, String msg) { }
    }
    private ImageStateListener listener;
    private ImageLoader imageLoader;
    /**
     * The last started load. It is kept after success, and cleared on error, on cancel by a direct
     * setter, and on detach.
     */
    private ImageLoader.ImageResult currentTask;
    private boolean memoryCache;
    /**
     * Cache mode of the previous started load, compared in loadImage to decide whether the same
     * url must be fetched again.
     */
    private boolean lastMemoryCache = false;
    private boolean reload =false;
    private int errorResId;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private boolean supportGif = true;
    /**
     * Held only for a GIF view that has not been created yet.
     */
    private boolean adjustViewBounds = false;
    private boolean keepPlaceholder;
    public ETNetCustomView(Context context) {
        super(context);
        initViews(context);
    }

    public ETNetCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ETNetCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * The still-image child always exists and fills the layout, so methods that delegate to
     * imageView need no null check.
     */
    private void initViews(Context context){
        imageView = new ETImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    /**
     * 设置是否显示渐变动画效果
     */
    public void setIsAnimationShow(boolean isAnimationShow) {
        animateOnShow = isAnimationShow;
    }
    
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (imageView != null) {
            imageView.setScaleType(this.scaleType);
        }
        if(gifView!=null){
            gifView.setScaleType(this.scaleType);
        }
    }
    
    /**
     * Passed to the loader with every request.
     */
    public void setIsSupportGif(boolean supportGif) {
        this.supportGif = supportGif;
    }
    
    /**
     * Affects only the still-image child, not the GIF view.
     */
    public void setDisplayMode(ETImageView.DisplayMode displayMode) {
        imageView.setDisplayMode(displayMode);
    }
    
    public void setImageRoundedPixel(int roundedPixel) {
        imageView.setImageRoundedPixel(roundedPixel);
    }
    
    /**
     * 加载网络图片
     * 
     * @param url 网络图片地址
     */
    public void load(String url,int placeholderResid,ImageStateListener l,boolean memoryCache,boolean keepPlaceholder) throws Exception {
        // All options go into fields first, because loadImage and the loader callbacks read them
        // from there; a null url becomes "" and so takes the placeholder path.
        this.listener = l;
        this.resId = placeholderResid;
        this.url = (url == null) ? "" : url;
        this.memoryCache = memoryCache;
        this.keepPlaceholder = keepPlaceholder;
        this.imageLoader = getImageLoader();
        if(imageLoader==null){
            throw new Exception("Please overwrite the NetImageView and set the mImageLoader value");
        }
        // Calls from here pass deferred as false.
        loadImage(false,this.memoryCache,this.keepPlaceholder);
    }
    
    public void setErrorImageResId(int errorResId){
        this.errorResId = errorResId;
    }
    
    public void setImageResource(int resId){
        // The pending task is cancelled and forgotten, so the next load starts a new task even for
        // the same url.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        url = "";
        this.resId = resId;
        setTheImageResource(resId);
    }
    
    private void setTheImageResource(int resId){
        // getResourceType answers "jpg" when it cannot tell, so only resources detected as GIF go
        // to the GIF view.
        if(ImageUtils.getResourceType(getContext(), resId).equals("gif")){
            if(gifView==null){
                // Added after imageView, so it is drawn above it.
                gifView = new GifImageView(getContext());
                gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.addView(gifView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));   
                gifView.setAdjustViewBounds(adjustViewBounds);
            }
            gifView.setVisibility(View.VISIBLE);
            try{
                gifView.setImageResource(resId);
            }catch(Exception e){
                e.printStackTrace();
            }
            imageView.setVisibility(View.GONE);
        }else{
            if(gifView!=null){
                gifView.setVisibility(View.GONE);
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(resId);
        }
    }
    
    private void loadImage(final boolean deferred,final boolean memoryCache,final boolean keepPlaceholder) {
        // This width is the size sent to the loader with the request.
        int viewSize = getViewWidth();
        // A layout that is wrap_content in both dimensions counts as ready even when it has no
        // width; otherwise the branch at the end shows only the placeholder.
        boolean isWrapContent = getLayoutParams()!=null && getLayoutParams().height == LayoutParams.WRAP_CONTENT&&getLayoutParams().width==LayoutParams.WRAP_CONTENT;
        if (viewSize != 0 || isWrapContent) {
            if (TextUtils.isEmpty(url)) {// 为空时直接显示默认图片
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                }
                setTheImageResource(resId);
                if(listener!=null){
                    // The placeholder is already showing when the listener gets onError with a
                    // fixed message.
                    listener.onError(this,"图片地址为空！");
                }
            } else { // 开始绑定图片
                if (viewSize == 0) {
                    viewSize = getResources().getDisplayMetrics().widthPixels;
                }
                // Example: the first load with memoryCache true finds lastMemoryCache false, so
                // reload is true and a task for the same url is replaced.
                this.reload = lastMemoryCache == memoryCache ? false : true;
                if (currentTask != null) {
                    if(currentTask.getUrl()!=null){
                        // A task for the same url in the same cache mode is kept. currentTask is
                        // not cleared on success, so repeating a load with the same url does
                        // not fetch again.
                        if (currentTask.getUrl().equals(url)&&!reload) {
                            return;
                        }
                        currentTask.cancel();
                        // The placeholder covers the wait for the new task, unless the caller
                        // asked to keep the current image.
                        if(!keepPlaceholder){
                            setTheImageResource(resId);
                        }
                    }
                }
                // The loader gets the url, callback, width, MEMORY or AUTO mode, keepPlaceholder
                // and supportGif; the returned task is stored so the next call can compare urls.
                currentTask = imageLoader.load(url,new ImageLoader.ImageLoadListener() {
                    
                    @Override
                    public void onResult(final ImageLoader.ImageResult result, final boolean fromCache) {
                        // A cached result in deferred mode is posted to the view's message queue
                        // and comes back through onResult with fromCache false, so showResult
                        // treats it as fresh and may animate it.
                        if (fromCache && deferred) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult(result, false);
                                }
                            });
                        } else {
                            showResult(result, fromCache, true);
                        }
                    }
                    
                    @Override
                    public void onError(LoadError error) {
                        // Clearing the task lets a retry with the same url fetch again. The
                        // listener is not called here, and the placeholder stays unless an error
                        // image is set.
                        currentTask = null;
                        if(errorResId!=0){
                            setTheImageResource(errorResId);
                        }
                    }
                }, viewSize, memoryCache?ImageOptions.LoadMode.MEMORY: ImageOptions.LoadMode.AUTO,keepPlaceholder,supportGif);
                // Recorded only after the task has started, so the next call compares against this
                // request.
                lastMemoryCache = memoryCache;
            }
        } else {
            setTheImageResource(resId);
        }
    }
    
    protected abstract ImageLoader getImageLoader();

    @Override
    protected void onDetachedFromWindow() {
        // ETImageView.setImageBitmap(null) only resets its stored bitmap and resource id; the
        // drawable on screen is left unchanged.
        if (currentTask != null) {
            currentTask.cancel();
            imageView.setImageBitmap(null);
            currentTask = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws the children after a state change.
        invalidate();
    }

    /**
     * Uses the measured width, then a positive layout width, then the screen width. An unmeasured
     * view with MATCH_PARENT (-1) gets the screen width; one with width 300 gets 300.
     */
    public int getViewWidth() {
        int width = getWidth();
        if(width <= 0){
            ViewGroup.LayoutParams params = getLayoutParams();
            if(params != null && params.width != LayoutParams.WRAP_CONTENT)
                width = getWidth();
            if(width <= 0 && params != null) width = params.width;
            if( width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    private void showResult(final ImageLoader.ImageResult result, final boolean fromCache,final boolean animate) {
        // GIF results are decoded from the raw data, and the listener hears onLoaded only after
        // the drawable is set.
        if(result.getType().equals("gif")){
            if(gifView==null){
                gifView = new GifImageView(getContext());
                gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.addView(gifView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));   
                gifView.setAdjustViewBounds(adjustViewBounds);
            }
            try {
                GifDrawable drawable = new GifDrawable(result.getData());
                gifView.setImageDrawable(drawable);
                gifView.setVisibility(View.VISIBLE);
                if(listener!=null){
                    listener.onLoaded(this);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            imageView.setVisibility(View.GONE);
        }else{
            // A non-GIF result without a bitmap falls back to the placeholder, and no listener
            // call is made.
            if (result.getBitmap() != null) {
                if(gifView!=null){
                    gifView.setVisibility(View.GONE);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(result.getBitmap());
                if(listener!=null){
                    listener.onLoaded(this);
                }
                // The fade runs only for results not from cache when enabled: the whole layout
                // goes from alpha 0.4 to 1.0 over 250 ms, with a property animator on
                // ICE_CREAM_SANDWICH and later and a view animation before.
                if (!fromCache && animate&&animateOnShow) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // 使用属性动画显示渐变效果
                            ObjectAnimator alpha = ObjectAnimator.ofFloat(this,View.ALPHA,0.4f, 1.0f);
                            alpha.setDuration(250);
                            alpha.start();
                        } else {
                            // 兼容老版本
                            Animation animation = new AlphaAnimation(0.4f, 1.0f);
                            animation.setDuration(250);
                            startAnimation(animation);
                        }
                }
            } else {
                setTheImageResource(resId);
            }
        }
    }
    
    /**
     * The bitmap goes to the still-image view without changing which child is visible.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        url = "";
        imageView.setImageBitmap(bitmap);
    }
    
    /**
     * The flag is stored only when no GIF view exists yet, for use when one is created.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds){
        imageView.setAdjustViewBounds(adjustViewBounds);
        if(gifView!=null){
            gifView.setAdjustViewBounds(adjustViewBounds);
        }else{
            this.adjustViewBounds = adjustViewBounds;
        }
    }
    
    public Bitmap getImageBitmap() {
        return imageView.getImageBitmap();
    }
}
