/*
 * A second singleton wrapper over MediaPlayer that tracks a numeric state, notifies one primary
 * listener plus a list of added listeners, and posts a PlayStateEvent carrying mediaType on
 * EventBus whenever play, start, pause or reset changes the state. play() resets and starts
 * preparation; onPrepared starts playback itself only when pendingPlay was set, and clears that
 * flag. Native errors reach all listeners through onError, and a finished seek resumes playback
 * through start(). Several alias methods such as stop, setPlayMode, setAutoPlay and the screen
 * mode accessors simply forward to the primary ones.
 */
package cn.ralvitor.ecalendar.life.video;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.view.Surface;

import cn.ralvitor.ecalendar.event.busEvent.PlayStateEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {
    private static VideoPlayer instance;
    /**
     * Notified after the single listener in every callback; null and duplicates are refused by
     * addListener, and a listener must not add or remove listeners while being notified, because
     * the for-each loops would throw ConcurrentModificationException.
     */
    private ArrayList<VideoPlayerListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private VideoPlayerListener listener;
    private int bufferPercent;
    /**
     * state is 1 after reset, 2 while preparing, 3 after start or buffering end, 4 once prepared,
     * after pause and on completion, and 5 while buffering.
     */
    private int state = 1;
    private String url = "-1";
    public int sourceType = 0;
    /**
     * A one-shot request: onPrepared consumes it and clears it before starting playback.
     */
    private boolean pendingPlay = false;
    /**
     * Copied into every PlayStateEvent; it stays -1 until setMediaType or setPlayMode is called.
     */
    private int mediaType = -1;

    private VideoPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
    }

    public static synchronized VideoPlayer getInstance() {
        if (instance == null) {
            instance = new VideoPlayer();
        }
        return instance;
    }

    @TargetApi(14)
    public void setSurface(Surface surface) {
        try {
            mediaPlayer.setSurface(surface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(14)
    public void play(String url, Surface surface) {
        try {
            // reset posts its own event when the state was not 1, so calling play during playback
            // posts two events, one from reset and one after prepareAsync.
            reset();
            this.url = url;
            mediaPlayer.setDataSource(this.url);
            mediaPlayer.setSurface(surface);
            state = 2;
            mediaPlayer.prepareAsync();
            PlayStateEvent event = new PlayStateEvent();
            // Posted while state is 2, so subscribers learn that preparation has begun.
            event.state = mediaType;
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMediaError();
            }
            for (VideoPlayerListener listener : listeners) {
                listener.onMediaError();
            }
        }
    }

    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void start() {
        try {
            // The guard makes start a no-op when state is already 3, so a repeated call, such as
            // from onSeekComplete during playback, neither restarts the native player nor posts a
            // duplicate event.
            if (state != 3) {
                state = 3;
                mediaPlayer.start();
                PlayStateEvent event = new PlayStateEvent();
                event.state = mediaType;
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMediaError();
            }
            for (VideoPlayerListener listener : listeners) {
                listener.onMediaError();
            }
        }
    }

    /**
     * True for states 3, 4 and 5, so the getters below are enabled once prepared, even while
     * buffering.
     */
    public boolean isPlayable() {
        return mediaPlayer != null && state != 1 && state != 2;
    }

    public int getDuration() {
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
            // Sets 4 and posts an event on every call, even when already paused.
            state = 4;
            mediaPlayer.pause();
            PlayStateEvent event = new PlayStateEvent();
            event.state = mediaType;
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMediaError();
            }
            for (VideoPlayerListener listener : listeners) {
                listener.onMediaError();
            }
        }
    }

    public void reset() {
        try {
            // url and buffer are cleared on every call, but the event is only posted when the
            // state actually changes, so repeated resets stay quiet.
            url = "-1";
            bufferPercent = 0;
            mediaPlayer.reset();
            if (state != 1) {
                state = 1;
                PlayStateEvent event = new PlayStateEvent();
                event.state = mediaType;
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Setting 4 before the pendingPlay check lets start()'s guard pass, so when pendingPlay is
        // set the listeners hear onMediaPrepared after playback has already begun.
        state = 4;
        if (pendingPlay) {
            pendingPlay = false;
            start();
        }
        if (listener != null) {
            listener.onMediaPrepared();
        }
        for (VideoPlayerListener listener : listeners) {
            listener.onMediaPrepared();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            state = 5;
            if (listener != null) {
                listener.onMediaBuffering();
            }
            for (VideoPlayerListener listener : listeners) {
                listener.onMediaBuffering();
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            state = 3;
            if (listener != null) {
                listener.onMediaBufferingEnd();
            }
            for (VideoPlayerListener listener : listeners) {
                listener.onMediaBufferingEnd();
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Unlike ETMediaPlayer, completion does not reset: the URL is kept and isPlayable stays
        // true at state 4, so the clip can be restarted or sought without preparing again.
        state = 4;
        if (listener != null) {
            listener.onMediaCompletion();
        }
        for (VideoPlayerListener listener : listeners) {
            listener.onMediaCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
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

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onMediaError();
        }
        for (VideoPlayerListener listener : listeners) {
            listener.onMediaError();
        }
        return true;
    }

    public void setSourceType(int type) {
        this.sourceType = type;
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    public void addListener(VideoPlayerListener listener) {
        // contains relies on equals, so two listeners that compare equal are stored once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoPlayerListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public boolean isPlaying() {
        // Also true after buffering ends, since onInfo sets 3 at that point.
        return state == 3;
    }

    public boolean isPrepared() {
        return isPlayable();
    }

    public void stop() {
        reset();
    }

    public void setPlayMode(int mode) {
        setMediaType(mode);
    }

    public void setAutoPlay(boolean autoPlay) {
        setPendingPlay(autoPlay);
    }

    public int getScreenMode() {
        return getSourceType();
    }

    public void setScreenMode(int mode) {
        setSourceType(mode);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        start();
        if (listener != null) {
            listener.onSeekComplete();
        }
        for (VideoPlayerListener listener : listeners) {
            listener.onSeekComplete();
        }
    }

}
