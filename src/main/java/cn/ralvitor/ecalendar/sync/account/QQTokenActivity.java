package cn.ralvitor.ecalendar.sync.account;

import org.b.a.b_2;

/**
 * The QQ sign-in page (see PlatformTokenActivity).
 */
public class QQTokenActivity extends PlatformTokenActivity {

	/** The listener of the pending sign-in; a later sign-in replaces it. */
	public static b_2 authListener;
}
