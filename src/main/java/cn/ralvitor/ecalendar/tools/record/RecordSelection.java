/*
 * Keeps two AdList selections in a lazily created process-wide instance and announces each
 * non-null change on the default EventBus as a RecordChangeEvent. The instance captures
 * ApplicationManager.sContext on the first getInstance call.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;

import de.greenrobot.event.EventBus;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.DBManager;

public class RecordSelection {
    private static RecordSelection instance;
    private Context context;
    private DBManager todoManager;
    private AdList currentRecord;
    private AdList secondRecord;

    private RecordSelection(Context context){
        this.context = context;
        todoManager = DBManager.getInstance(this.context);
    }

    public static RecordSelection getInstance(){
        // The instance is created on the first call and every later call returns that same object.
        if(instance == null){
            instance = new RecordSelection(ApplicationManager.sContext);
        }
        return instance;
    }

    public AdList getCurrentRecord() {
        return currentRecord;
    }

    /**
     * Null clears the record without posting anything. A non-null record passes a
     * RecordChangeEvent with the default type to EventBus.getDefault().post.
     */
    public void setCurrentRecord(AdList currentRecord) {
        this.currentRecord = currentRecord;
        if (currentRecord == null) {
            return;
        }
        RecordChangeEvent event = new RecordChangeEvent();
        EventBus.getDefault().post(event);
    }

    /**
     * Works like setCurrentRecord, but the posted event carries type 1, so subscribers can tell
     * the second selection apart; null still clears the field without posting.
     */
    public void setSecondRecord(AdList secondRecord) {
        this.secondRecord = secondRecord;
        if (secondRecord == null) {
            return;
        }
        RecordChangeEvent event = new RecordChangeEvent();
        event.type = 1;
        EventBus.getDefault().post(event);
    }

    public AdList getSecondRecord() {
        return secondRecord;
    }

}
