package cn.ralvitor.ecalendar.life.video;

/**
 * What VideoPlayer and ETMediaPlayer tell their listeners about the MediaPlayer they drive.
 */
public interface VideoPlayerListener {
    void onMediaPrepared();

    void onMediaBuffering();

    void onMediaBufferingEnd();

    void onMediaCompletion();

    void onMediaError();

    void onSeekComplete();
}
