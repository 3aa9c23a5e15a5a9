package cn.ralvitor.ecalendar.tools.notebook;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * Plays one voice clip of a note or schedule. A local path plays at once; a web address is
 * downloaded to the app's data folder first (onDownloading / onDownloadStart, then
 * onDownloaded). The player bar shows the clip's time and a close button.
 */
public class AudioFragment extends Fragment {

    /** Callbacks of the player; each screen listens to the ones it needs. */
    public interface PlayerListener {
        /** The player was closed by the user. */
        default void onClosed() {
        }

        /** A web clip is being downloaded. */
        default void onDownloading() {
        }

        /** A web clip was downloaded to path. */
        default void onDownloaded(String path) {
        }

        /** Playback ended or the player was closed. */
        default void onFinished() {
        }

        /** A web clip started downloading. */
        default void onDownloadStart() {
        }

        /** The downloaded clip at path is ready to be played. */
        default void onPlayRecord(String path) {
        }
    }

    public boolean isPlaying = false;
    private String path = "";
    private MediaPlayer player;
    private PlayerListener listener;
    private TextView timeView;
    private View playerView;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        timeView = new TextView(inflater.getContext());
        timeView.setTextColor(0xffffffff);
        layout.addView(timeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(inflater.getContext());
        close.setText("×");
        close.setTextColor(0xffffffff);
        close.setPadding(30, 10, 30, 10);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                if (listener != null) {
                    listener.onClosed();
                    listener.onFinished();
                }
            }
        });
        layout.addView(close);
        playerView = layout;
        updateTime();
        return layout;
    }

    /**
     * Takes the clip to play. A web address is downloaded first; false if the path is empty or
     * the local file is missing.
     */
    public boolean setDataSource(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("http")) {
            download(path);
            return false;
        }
        if (!new File(path).exists()) {
            return false;
        }
        this.path = path;
        return true;
    }

    /** Plays the clip given to setDataSource (again from the start if it was stopped). */
    public void play() {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        stop();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
            player.prepare();
            player.start();
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
        updateTime();
    }

    /** Takes the clip and plays it; false when the clip can't be played now. */
    public boolean play(String path) {
        if (!setDataSource(path)) {
            return false;
        }
        play();
        return isPlaying;
    }

    /** Shows the player bar. */
    public void showPlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    public void stop() {
        isPlaying = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
    }

    private void updateTime() {
        if (timeView == null) {
            return;
        }
        int seconds = player == null ? 0 : player.getDuration() / 1000;
        timeView.setText(new File(path).getName() + "  " + seconds / 60 + ":" + String.format("%02d", seconds % 60));
    }

    private void download(final String url) {
        if (listener != null) {
            listener.onDownloading();
            listener.onDownloadStart();
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File dir = new File(TextUtils.isEmpty(AppConfig.dataDir) ? System.getProperty("java.io.tmpdir") : AppConfig.dataDir, "record");
                dir.mkdirs();
                File file = new File(dir, AdvanceFormatter.getFileName(url));
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    return file.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String local) {
                if (local != null && listener != null) {
                    listener.onDownloaded(local);
                    listener.onPlayRecord(local);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
