/*
 * Process-wide static fields holding preloaded guide data and a system calendar helper, both null
 * until assigned.
 */
package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

public class GlobalState {
	public static RecordGuideNetBean.PreloadData preloadData = null;
	public static SystemCalendarEvent systemCalendarHelper = null;
}
