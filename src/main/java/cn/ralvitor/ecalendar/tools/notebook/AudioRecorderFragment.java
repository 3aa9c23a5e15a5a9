package cn.ralvitor.ecalendar.tools.notebook;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * Records a voice clip (AMR file in the app's data folder "record"). The bar shows "stop" while
 * recording; stopping saves the clip and reports its path and length in seconds.
 */
public class AudioRecorderFragment extends Fragment {

    public interface RecorderListener {
        /** Recording was stopped from the bar; the clip is kept. */
        void onRecordFinished(String path, int durtion);

        /** Recording was stopped and saved from the host (back key dialog). */
        void onRecordSaved(String path, int durtion);

        void onRecordCanceled();
    }

    public boolean isRecording = false;
    private MediaRecorder recorder;
    private RecorderListener listener;
    private String path;
    private long startTime;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setGravity(Gravity.CENTER);
        TextView stop = new TextView(inflater.getContext());
        stop.setText("■");
        stop.setTextColor(0xffffffff);
        stop.setPadding(30, 20, 30, 20);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int duration = stop();
                if (listener != null) {
                    if (duration > 0) {
                        listener.onRecordFinished(path, duration);
                    } else {
                        listener.onRecordCanceled();
                    }
                }
            }
        });
        layout.addView(stop);
        return layout;
    }

    public void startRecording() {
        if (isRecording) {
            return;
        }
        File dir = new File(TextUtils.isEmpty(AppConfig.dataDir) ? System.getProperty("java.io.tmpdir") : AppConfig.dataDir, "record");
        dir.mkdirs();
        path = new File(dir, System.currentTimeMillis() + ".amr").getPath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /** Stops recording; returns the clip's length in seconds (0 when nothing was recorded, -1 when the clip is broken). */
    private int stop() {
        if (!isRecording) {
            return 0;
        }
        isRecording = false;
        int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        try {
            recorder.stop();
        } catch (Exception e) {
            duration = -1;
        }
        release();
        return duration;
    }

    /** Stops and keeps the clip (the host's "stop" / "save"). */
    public void stopAndSave() {
        int duration = stop();
        if (duration >= 0 && listener != null && path != null && new File(path).exists()) {
            listener.onRecordSaved(path, Math.max(duration, 1));
        } else if (listener != null) {
            listener.onRecordCanceled();
        }
    }

    /** Drops the clip; deleteFile removes the recorded file too. */
    public void cancel(boolean deleteFile) {
        stop();
        if (deleteFile && path != null) {
            new File(path).delete();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        cancel(false);
        super.onDestroy();
    }
}
