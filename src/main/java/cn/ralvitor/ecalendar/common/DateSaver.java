package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The solar-term (节气) reminder switch of the reminder settings; on until the user turns it off. */
public class DateSaver {
    private static final String NAME = "DateSaver";
    private static final String KEY_JIEQI_REMIND = "jieqi_remind";
    private final SharedPreferences sp;

    public DateSaver(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getJieqiRemind() {
        return sp.getBoolean(KEY_JIEQI_REMIND, true);
    }

    public void setJieqiRemind(boolean remind) {
        sp.edit().putBoolean(KEY_JIEQI_REMIND, remind).apply();
    }
}
