package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;

/**
 * The month-by-month loader of the future / past records list: a RecordLoader2 whose resources
 * are given back when the list closes.
 */
public class RecordMonthHelper extends RecordLoader2 {

    public RecordMonthHelper(Context context) {
        super(context);
    }

    public void release() {
        releaseCache();
    }
}
