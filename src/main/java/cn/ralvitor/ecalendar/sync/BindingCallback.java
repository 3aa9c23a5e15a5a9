package cn.ralvitor.ecalendar.sync;

/**
 * Callbacks of the account-binding screens.
 */
public class BindingCallback {

	/** Told about a binding change; every event is optional. */
	public interface Listener {
	}
}
