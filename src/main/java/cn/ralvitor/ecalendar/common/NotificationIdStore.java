package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a rotating notification id (0-9) for each type of notification;
 * types without their own entry share one id.
 */
public class NotificationIdStore {
	private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private String prefsName = "NotificationIds";

    public NotificationIdStore(Context con){
    	this.context = con;
    	prefs = con.getSharedPreferences(
    					prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    
    public static NotificationIdStore getInstance(Context con){
		if(con == null){
			return new NotificationIdStore(ApplicationManager.sContext);
		}
		return new NotificationIdStore(con.getApplicationContext());
	}
    
	// Notification types with their own id entry
	public static final int LIFE_CYCLE = 1;
	public static final int TIANQI_YUJING = 4;
	public static final int PRIVATE_LETTER = 8;
	
	// Saves the id for the given type
	private void saveCount(int typeKey, int freshCount) {
		switch (typeKey) {
		case LIFE_CYCLE:
			editor.putInt("LIFE_CYCLE", freshCount);
			break;
		case TIANQI_YUJING:
			editor.putInt("TIANQI_YUJING", freshCount);
			break;
		case PRIVATE_LETTER:
			editor.putInt("PRIVATE_LETTER", freshCount);
			break;
		default:
			// Every type other than the three constants shares this single counter, so their ids
			// interleave.
			editor.putInt("OTHER_TYPE", freshCount);
			break;
		}
		editor.commit();
	}

	// Loads the id for the given type
	private int loadCount(int typeKey) {
		int count = 0;

		switch (typeKey) {
		case LIFE_CYCLE:
			count = prefs.getInt("LIFE_CYCLE", 0);
			break;
		case TIANQI_YUJING:
			count = prefs.getInt("TIANQI_YUJING", 0);
			break;
		case PRIVATE_LETTER:
			count = prefs.getInt("PRIVATE_LETTER", 0);
			break;
		default:
			count = prefs.getInt("OTHER_TYPE", 0);
			break;
		}
		return count;
	}

	// Returns the next id for the given type, cycling through 0-9
	public int nextNotificationId(int typeKey){
		// The first call returns 1 and later calls count up to 9, then wrap to 0. The 11th call
		// for one type reuses the id from the 1st call.
		int count = (loadCount(typeKey) + 1) % 10;
		saveCount(typeKey, count);
		return count;
	}
}
