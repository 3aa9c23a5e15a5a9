package cn.ralvitor.ecalendar.night;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * The sleep timer choice of the radio player. The chosen minutes go to NightPlayService as the
 * TIMER broadcast: -1 turns the timer off, 0 stops after the current story, any other value
 * pauses playback that many minutes from now.
 */
public class TimerDialog extends DialogFragment {

    static final int[] MINUTES = {-1, 0, 10, 20, 30, 60};
    static final String[] LABELS = {"不开启", "播完当前节目", "10分钟", "20分钟", "30分钟", "60分钟"};

    public static void showTimerDialog(FragmentManager manager, String bgUrl) {
        TimerDialog dialog = new TimerDialog();
        Bundle args = new Bundle();
        args.putString("bg_url", bgUrl);
        dialog.setArguments(args);
        dialog.show(manager, "night_timer");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int checked = 0;
        int current = NightModeHelper.getTimerMinutes();
        for (int i = 0; i < MINUTES.length; i++) {
            if (MINUTES[i] == current) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("定时关闭")
                .setSingleChoiceItems(LABELS, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER");
                        intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER", MINUTES[which]);
                        getActivity().sendBroadcast(intent);
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
