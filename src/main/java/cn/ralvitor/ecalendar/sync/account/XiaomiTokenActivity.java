package cn.ralvitor.ecalendar.sync.account;

/**
 * The Xiaomi sign-in page (see PlatformTokenActivity).
 */
public class XiaomiTokenActivity extends PlatformTokenActivity {
}
