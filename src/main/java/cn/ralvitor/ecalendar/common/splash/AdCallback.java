package cn.ralvitor.ecalendar.common.splash;

/**
 * Events of a splash ad. LoadingView2 implements onAdReady, onAdComplete and onAdClosed; the SDK
 * ads (GdtSplashAd, KuaimaSplashAd, AlienSplashAd) report through onShown, onClosed and onError,
 * which hand on to them.
 */
public interface AdCallback {

	/** The ad is on screen. */
	void onAdReady();

	/** The ad is over (or there is none); the splash may go on. */
	void onAdComplete();

	/** A content ad was closed; closeType says how ("skip" or "timeout"). */
	void onAdClosed(String closeType);

	default void onShown() {
		onAdReady();
	}

	default void onClosed() {
		onAdComplete();
	}

	/** No ad can be shown, so the splash goes on as after an ad. */
	default void onError(String message) {
		onAdComplete();
	}
}
