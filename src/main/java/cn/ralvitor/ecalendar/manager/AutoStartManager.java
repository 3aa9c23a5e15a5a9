/*
 * Sends the user to a phone vendor's auto-start settings screen and shows a one-time tip dialog
 * about it. The brand string from DeviceBrand picks one of four vendor screens or a generic
 * fallback. The same string picks the menu path shown as the tip's title.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.tools.device.DeviceBrand;

/**
 * 打开厂商的权限管理页面
 */

public class AutoStartManager {

	/**
	 * 打开厂家的自启动设置页
	 * @param context
	 */
	public static void openAutoStartSettings(Context context){
		Intent intent = new Intent();
		try {
			// NEW_TASK lets this method start an activity from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String brand = DeviceBrand.getBrand();
			// A null brand makes the string switch throw, and the catch below handles that like
			// any other failure.
			switch (brand) {
			case "HUAWEI":
				intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
				break;
			case "XIAOMI":
				intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
				break;
			case "OPPO":
				intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
				break;
			case "VIVO":
				intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
				break;
			default:
				// Any other brand gets this app's own details page in system settings.
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", context.getPackageName(), null));
				break;
			}
			context.startActivity(intent);
		} catch (Exception e) {
			// If the vendor activity is missing or cannot start, the general settings screen opens
			// instead.
			context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
	
	/**
	 * 如果需要则显示自启动设置Tip dialog，：华为、小米、oppo、vivo 其他品牌不显示
	 * @param activity
	 * @param showType 设置标志
	 */
	public static boolean start(Activity activity, int showType){ return showAutoStartTip(activity, showType); }

	/**
	 * Returns true only when the dialog was shown: the brand is one of the four, and the
	 * preference for this showType is not yet set. Setting it right after showing means each
	 * showType is shown at most once.
	 */
	public static boolean showAutoStartTip(Activity activity, int showType){
		String brand = DeviceBrand.getBrand();
		if ("XIAOMI".equals(brand) || "HUAWEI".equals(brand) || "OPPO".equals(brand) || "VIVO".equals(brand)) {
			AppPreferences2 preferences = AppPreferences2.getInstance(activity);
			boolean show = preferences.isShowSelfStartTips(showType);
			if (!show) {
				SelfStartTipsDialog.start(activity, showType);
				preferences.setShowSelfStartTips(showType, true);
				return true;
			}
		}
		return false;
	}
	
	public static String getAutoStartTipTitle(){
		String title;
		switch (DeviceBrand.getBrand()) {
		case "HUAWEI":
			title = "【手机管家-自启管理】";
			break;
		case "XIAOMI":
			title = "【安全中心-授权管理-自启动管理】";
			break;
		case "OPPO":
			title = "【手机管家-权限隐私-自启动管理】";
			break;
		case "VIVO":
			title = "【i管家-权限管理-自启动】";
			break;
		default:
			// Unknown brands reuse the same title as the first case.
			title = "【手机管家-自启管理】";
		}
		return title;
	}
}
