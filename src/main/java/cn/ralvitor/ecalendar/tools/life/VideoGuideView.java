/*
 * A square video panel that plays one URL through the shared ETMediaPlayer singleton onto a
 * TextureView. Taps on the cover or replay area start playback on Wi-Fi and show a mobile-data
 * prompt otherwise, and the continue button starts playback without that check. The player reports
 * back through playerListener, which switches the overlays among loading, playing and replay,
 * starts or resumes playback, and on completion logs how many seconds were watched.
 * adjustVideoTransform runs both when the surface appears and when the video is prepared, so the
 * frame is fitted once both the surface and the video size exist.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.life.video.ETMediaPlayer;
import cn.ralvitor.ecalendar.life.video.VideoPlayerListener;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

import org.json.JSONObject;

public class VideoGuideView extends ETVideoBaseView implements View.OnClickListener{

    private TextureView textureView;
    private ETNetworkImageView bgImage;
    private TextView cancelText, continueText;
    private Context context;
    private Surface surface;
    private ImageView playButton, volumeButton;
    private RelativeLayout videoLayout, loadingLayout, replayLayout;
    private LinearLayout mobileDataLayout;
    private String videoUrl = "";
    /**
     * True after a completion; cancelText uses it to decide between the replay overlay and the
     * play button.
     */
    private boolean completed;
    /**
     * Position in ms where the current playback began, used as the start of the watched span.
     */
    private int startPosition;
    /**
     * Duration in ms read when the video is prepared and passed to recordPlayTime on completion.
     */
    private int duration;
    private int resumePosition;
    private int currentPosition;
    /**
     * Selects the statistics event: 0 and 1 use different event ids, and other values report
     * nothing.
     */
    private int pageSource;
    /**
     * Passed to playMuted on each start and flipped by mute and unmute.
     */
    private boolean muted = false;
    //默认封面
    private final String defaultImageUrl = "http://static.media.example/imgs/upload/video_default.jpg";
    //登录视频
    private final String loginVideoUrl = "http://static.media.example/video/login_video.mp4";
    //未登录视频
    private final String noLoginVideoUrl = "http://static.media.example/video/no_login_video.mp4";
    //兑换视频
    private final String exchangeVideoUrl = "http://static.media.example/video/exchange_video.mp4";
    //搜索视频
    private final String searchVideoUrl = "http://static.media.example/video/search_video.mp4";
    //分享到朋友圈视频
    private final String sharePyqVideoUrl = "http://static.media.example/video/share_pyq_video.mp4";
    //邀请版视频
    private final String inviteVideoUrl = "http://static.media.example/video/invite_video.mp4";
    //阅读栏目
    private final String readVideoUrl = "http://static.media.example/video/read_video.mp4";

    public VideoGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Inflates the layout into this view, routes all clickable parts to onClick and sizes the
     * video area.
     */
    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.layout_video_guide, this);

        videoLayout = (RelativeLayout)view.findViewById(R.id.rl_video);
        loadingLayout = (RelativeLayout)view.findViewById(R.id.loading);
        textureView = (TextureView)view.findViewById(R.id.textureView);
        bgImage = (ETNetworkImageView)view.findViewById(R.id.img_bg);
        replayLayout = (RelativeLayout)view.findViewById(R.id.rl_again);
        playButton = (ImageView)view.findViewById(R.id.img_play);
        mobileDataLayout = (LinearLayout)view.findViewById(R.id.ll_4g);
        cancelText = (TextView)view.findViewById(R.id.tv_cancel);
        continueText = (TextView)view.findViewById(R.id.tv_continue_play);
        volumeButton = (ImageView)view.findViewById(R.id.img_volume);

        loadingLayout.setOnClickListener(this);
        bgImage.setOnClickListener(this);
        replayLayout.setOnClickListener(this);
        mobileDataLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        continueText.setOnClickListener(this);
        volumeButton.setOnClickListener(this);

        textureView.setSurfaceTextureListener(new SurfaceTextureHandler());
        // The video area is a square whose side is the screen width minus 40dp;
        // adjustVideoTransform uses the same size for source type 0.
        int widthHeight = AppConfig.screenWidth - CommonUtils.dip2px(context, 40.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        videoLayout.setLayoutParams(params);

        CommonUtils.setTextRoundStyle(cancelText, 20, context.getResources().getColor(R.color.color_c3c3c3), context.getResources().getColor(R.color.color_c3c3c3));
        CommonUtils.setTextRoundStyle(continueText, 20, context.getResources().getColor(R.color.color_E80000), context.getResources().getColor(R.color.color_E80000));

        volumeButton.setImageResource(muted ? R.drawable.icon_guide_guanbi : R.drawable.icon_guide_bofang);
    }

    private class SurfaceTextureHandler implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The surface is handed to the shared player at once, and the transform is applied in
            // case a video is already loaded.
            surface = new Surface(surfaceTexture);
            ETMediaPlayer.getInstance().setSurface(surface);
            adjustVideoTransform();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true tells TextureView the SurfaceTexture may be released now that the
            // Surface has been released.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
    }

    /**
     * Resets the overlays to the idle state: cover and play button shown, everything else hidden.
     */
    @Override
    public void prepareVideo(){
        playButton.setVisibility(VISIBLE);
        bgImage.setVisibility(VISIBLE);
        loadingLayout.setVisibility(GONE);
        replayLayout.setVisibility(GONE);
        mobileDataLayout.setVisibility(GONE);
        volumeButton.setVisibility(GONE);
    }

    private void recordPlayTime(int duration) {
        try {
            int state = ETMediaPlayer.getInstance().getState();
            // Nothing is recorded in player states 1 and 4.
            if (state == 1 || state == 4) return;
            // A non-zero argument is taken as the end position; with 0 the player's current
            // position is used.
            if(duration != 0){
                currentPosition = duration;
            }else{
                currentPosition = ETMediaPlayer.getInstance().getCurrentPosition();
            }
            // Both ends are floored to whole seconds before subtracting, e.g. start 3500 ms and
            // end 10200 ms give 3 and 10, so "7" is reported; spans under one second report
            // nothing.
            int startTime = startPosition / 1000;
            int endTime = currentPosition / 1000;
            if (endTime - startTime > 0) {
                JSONObject obj = new JSONObject();
                obj.put("p_t", endTime - startTime + "");
                if(pageSource == 0) {
                    StatisticsUtils.onEvent("play", -1001, 28, 0, "", obj.toString());
                }else if(pageSource == 1){
                    StatisticsUtils.onEvent("play", -1001, 32, 0, "", obj.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private VideoPlayerListener playerListener = new VideoPlayerListener() {
        @Override
        public void onMediaBufferingEnd() {
            loadingLayout.setVisibility(GONE);
        }

        @Override
        public void onMediaBuffering() {
            loadingLayout.setVisibility(VISIBLE);
        }

        @Override
        public void onMediaPrepared() {
            // startPosition takes resumePosition, so the watched time is counted from where
            // playback resumes.
            if (resumePosition == 0) {
                startPosition = 0;
            } else {
                startPosition = resumePosition;
            }
            playButton.setVisibility(GONE);
            loadingLayout.setVisibility(GONE);
            bgImage.setVisibility(GONE);
            replayLayout.setVisibility(GONE);
            mobileDataLayout.setVisibility(GONE);
            volumeButton.setVisibility(VISIBLE);
            // The seek comes after start, and resumePosition is cleared so a later prepare starts
            // from 0.
            ETMediaPlayer.getInstance().start();
            if (resumePosition != 0) {
                ETMediaPlayer.getInstance().seekTo(resumePosition);
                resumePosition = 0;
            }
            duration = ETMediaPlayer.getInstance().getDuration();
            adjustVideoTransform();
        }

        @Override
        public void onMediaError() {
            // On error the player is reset and the view returns to the idle cover.
            ETMediaPlayer.getInstance().reset();
            prepareVideo();
        }

        @Override
        public void onMediaCompletion() {
            // Recorded before reset, with the full duration as the end position.
            recordPlayTime(duration);
            ETMediaPlayer.getInstance().reset();
            completed = true;
            playButton.setVisibility(GONE);
            replayLayout.setVisibility(VISIBLE);
        }

        @Override
        public void onSeekComplete(){

        }
    };

    private void mute(){
        ETMediaPlayer.getInstance().setVolume(0.0F, 0.0F);
        volumeButton.setImageResource(R.drawable.icon_guide_guanbi);
        muted = true;
    }

    private void unmute(){
        ETMediaPlayer.getInstance().setVolume(1.0F, 1.0F);
        volumeButton.setImageResource(R.drawable.icon_guide_bofang);
        muted = false;
    }

    /**
     * Fits the video inside the view keeping its aspect ratio, centred. TextureView stretches the
     * frame to the view, so preScale undoes that stretch and preTranslate centres the native-size
     * frame; postScale then shrinks it by the smaller ratio about the view centre.
     */
    private void adjustVideoTransform(){
        try {
            int videoWidth = ETMediaPlayer.getInstance().getVideoWidth();
            int videoHeight = ETMediaPlayer.getInstance().getVideoHeight();

            int viewWidth;
            int viewHeight;

            // Source type 0 uses the square panel size; other types use the screen height as width
            // and the screen width as height.
            if(ETMediaPlayer.getInstance().getSourceType() == 0) {
                viewWidth = AppConfig.screenWidth - CommonUtils.dip2px(context, 40.0F);
                viewHeight = viewWidth;
            }else{
                viewWidth = AppConfig.screenHeight;
                viewHeight = AppConfig.screenWidth;
            }

            float wRadio = (float) viewWidth / videoWidth;
            float hRadio = (float) viewHeight / videoHeight;

            // Worked example: view 1000x1000, video 1920x1080 gives offsets -460 and -40 and
            // ratios 0.521 and 0.926.
            float wdistance = (viewWidth - videoWidth) / 2;
            float hdistance = (viewHeight - videoHeight) / 2;

            Matrix matrix = new Matrix();

            matrix.preTranslate(wdistance, hdistance);

            matrix.preScale((float) videoWidth / viewWidth, (float) videoHeight / viewHeight);

            // In the example wRadio is smaller, so both axes scale by 0.521, giving a 1000x562
            // frame centred in the square.
            if(wRadio >= hRadio){
                matrix.postScale(hRadio, hRadio, viewWidth / 2, viewHeight / 2);
            }else{
                matrix.postScale(wRadio, wRadio, viewWidth / 2, viewHeight / 2);
            }

            textureView.setTransform(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == bgImage || view == replayLayout){
            // Any network type other than "WIFI" shows the mobile-data prompt instead of playing.
            if(!CommonUtils.getNetworkType(context).equals("WIFI")){
                if(view == bgImage) {
                    if(pageSource == 0) {
                        StatisticsUtils.onEvent("click", -1101, 28, 0, "", "");
                        StatisticsUtils.onEvent("view", -1102, 28, 0, "", "");
                    }
                }
                playButton.setVisibility(GONE);
                replayLayout.setVisibility(GONE);
                mobileDataLayout.setVisibility(VISIBLE);
                loadingLayout.setVisibility(GONE);
                return;
            }
            completed = false;
            playButton.setVisibility(GONE);
            replayLayout.setVisibility(GONE);
            mobileDataLayout.setVisibility(GONE);
            loadingLayout.setVisibility(VISIBLE);
            ETMediaPlayer.getInstance().setListener(playerListener);
            // The listener is set again before each play, so callbacks from the shared player come
            // to this view.
            ETMediaPlayer.getInstance().playMuted(videoUrl, surface, this, muted);
        }else if(view == cancelText){
            // Cancelling the mobile-data prompt restores the overlay that was there before it.
            if(completed) {
                playButton.setVisibility(GONE);
                replayLayout.setVisibility(VISIBLE);
            }else{
                playButton.setVisibility(VISIBLE);
                replayLayout.setVisibility(GONE);
            }
            mobileDataLayout.setVisibility(GONE);
            loadingLayout.setVisibility(GONE);
        } else if (view == continueText) {
            if(pageSource == 0){
                StatisticsUtils.onEvent("click", -1102, 28, 0, "", "");
            }
            completed = false;
            playButton.setVisibility(GONE);
            replayLayout.setVisibility(GONE);
            mobileDataLayout.setVisibility(GONE);
            loadingLayout.setVisibility(VISIBLE);
            ETMediaPlayer.getInstance().setListener(playerListener);
            ETMediaPlayer.getInstance().playMuted(videoUrl, surface, this, muted);
        } else if (view == volumeButton){
            // The volume button toggles between muted and full volume on the shared player and
            // swaps its icon.
            if(muted){
                unmute();
            }else {
                mute();
            }
        }
    }
}
