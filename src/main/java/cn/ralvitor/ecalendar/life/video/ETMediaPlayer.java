/*
 * Wraps one shared MediaPlayer as a process-wide singleton that plays one URL at a time into a
 * caller's Surface, tracks a coarse state and buffer percentage, and forwards prepare, buffering,
 * completion and failure to a single VideoPlayerListener. playMuted resets the player, binds the
 * new view and surface, and starts asynchronous preparation; the state only becomes playing when
 * start() is called, which ETMediaView does from its onMediaPrepared callback. The bound
 * ETVideoBaseView is kept so that reset, release and any caught failure can put it back to its
 * idle look through prepareVideo and clear keep-screen-on. The url field is "-1" when nothing is
 * loaded, and views compare it with their own URL to decide whether the current playback belongs
 * to them.
 */
package cn.ralvitor.ecalendar.life.video;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETVideoBaseView;

public class ETMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    public static final int state_idle = 1;
    public static final int state_preparing = 2;
    public static final int state_prepared = 3;
    /**
     * Has the same value as state_prepared, so getState() == state_playing is also true right
     * after buffering ends, and the two states cannot be told apart.
     */
    public static final int state_playing = 3;
    public static final int state_pause = 4;

    private MediaPlayer mediaPlayer;
    private static ETMediaPlayer instance;
    private ETVideoBaseView videoView;
    private VideoPlayerListener listener;
    private int bufferPercent;
    private int state = state_idle;
    /**
     * Stays "-1" whenever nothing is loaded; reset, release and completion restore it, so a view's
     * URL comparison fails and the view shows its idle UI.
     */
    private String url = "-1";
    /**
     * ETMediaView switches between 0 and 1 here to track inline versus full-screen display; the
     * value lives on the singleton so every view sees the same mode.
     */
    public int sourceType = 0;

    private ETMediaPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Creates the player lazily under the class lock; after release() clears instance, the next
     * call builds a fresh MediaPlayer with the listeners wired again.
     */
    public static synchronized ETMediaPlayer getInstance() {
        if (instance == null) {
            instance = new ETMediaPlayer();
        }
        return instance;
    }

    @TargetApi(14)
    public void play(String url, Surface surface, ETVideoBaseView videoView) {
        playMuted(url, surface, videoView, false);
    }

    @TargetApi(14)
    public void playMuted(String url, Surface surface, ETVideoBaseView videoView, boolean mute) {
        try {
            // Reset must come first: setDataSource is only legal on an idle MediaPlayer, and reset
            // also returns the previously bound view to its idle UI and clears videoView before
            // the new view is stored on the next lines.
            reset();
            this.url = url;
            this.videoView = videoView;
            this.mediaPlayer.setSurface(surface);
            this.mediaPlayer.setDataSource(this.url);
            // Set before prepareAsync so isPlayable stays false until start(), because onPrepared
            // does not change state.
            state = state_preparing;
            this.mediaPlayer.prepareAsync();
            // Volume is applied right after preparation is requested, so a muted call plays
            // silently from the first frame.
            if (mute) {
                setVolume(0, 0);
            } else {
                setVolume(1, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (videoView != null) {
                videoView.prepareVideo();
            }
            if (listener != null) {
                listener.onMediaError();
            }
        }
    }

    @TargetApi(14)
    public void setSurface(Surface surface) {
        this.mediaPlayer.setSurface(surface);
    }

    public void setVolume(float left, float right) {
        this.mediaPlayer.setVolume(left, right);
    }

    public void start() {
        try {
            // This is the only place that moves state out of preparing into playing after a fresh
            // prepare.
            state = state_playing;
            this.mediaPlayer.start();
            if (videoView != null) {
                videoView.setKeepScreenOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (videoView != null) {
                videoView.prepareVideo();
            }
            if (listener != null) {
                listener.onMediaError();
            }
        }
    }

    /**
     * True only after start, pause or buffering end; it guards the native getters below, which are
     * not valid while idle or preparing.
     */
    public boolean isPlayable() {
        return mediaPlayer != null && state != state_idle && state != state_preparing;
    }

    public int getDuration() {
        // The -1 result tells ETMediaView.updateProgress to skip drawing progress.
        return isPlayable() ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPlayable() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercent() {
        return isPlayable() ? bufferPercent : 0;
    }

    public void seekTo(int msec) {
        if (isPlayable()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public void pause() {
        try {
            state = state_pause;
            this.mediaPlayer.pause();
            if (videoView != null) {
                videoView.setKeepScreenOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (videoView != null) {
                videoView.prepareVideo();
            }
            if (listener != null) {
                listener.onMediaError();
            }
        }
    }

    public void reset() {
        try {
            CommonUtils.log("jdoe reset mediaPlayer");
            // Clearing url here ends any ETMediaView progress loop, since that loop only
            // reschedules while the URL still matches its own.
            state = state_idle;
            url = "-1";
            bufferPercent = 0;
            this.mediaPlayer.reset();
            // The old view goes back to thumbnail and play button, and the reference is dropped so
            // later callbacks do not touch it.
            if (videoView != null) {
                videoView.prepareVideo();
                videoView.setKeepScreenOn(false);
                videoView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (videoView != null) {
                videoView.prepareVideo();
            }
            if (listener != null) {
                listener.onMediaError();
            }
        }
    }

    public void release() {
        try {
            state = state_idle;
            url = "-1";
            bufferPercent = 0;
            // After this the singleton is discarded; isPlayable checks for the null player, and
            // getVideoWidth/Height fall back to 0.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            instance = null;
            if (videoView != null) {
                videoView.prepareVideo();
                videoView.setKeepScreenOn(false);
                videoView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (videoView != null) {
                videoView.prepareVideo();
            }
            if (listener != null) {
                listener.onMediaError();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (listener != null) {
            listener.onMediaPrepared();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start moves state back to preparing, so duration, position and seeking are
        // disabled until buffering ends.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            state = state_preparing;
            if (listener != null) {
                listener.onMediaBuffering();
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            state = state_prepared;
            if (listener != null) {
                listener.onMediaBufferingEnd();
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onMediaCompletion();
        }
        reset();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // MediaPlayer reports this as a percentage, later shown as the seek bar's secondary
        // progress.
        this.bufferPercent = percent;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * Returns 0 when the query fails, including after release() has nulled the player.
     */
    public int getVideoWidth() {
        try {
            return mediaPlayer.getVideoWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getVideoHeight() {
        try {
            return mediaPlayer.getVideoHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setSourceType(int type) {
        this.sourceType = type;
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

}
