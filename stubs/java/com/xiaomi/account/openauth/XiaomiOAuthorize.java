/*
 * Stand-in for the Xiaomi account SDK (com.xiaomi.account.openauth.XiaomiOAuthorize). There is
 * no Xiaomi account service here: every authorization and open-API call answers
 * "cancelled" (getResult throws OperationCanceledException), so the callers show their
 * "sign-in cancelled" path.
 */
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

/**
 * Keeps the values given to its setters, such as app ID, redirect URL and activity class, but
 * never reads them, unlike the real SDK, which uses them for sign-in; both request methods return
 * a future whose getResult throws.
 */
public class XiaomiOAuthorize {

    private long appId;
    private String redirectUrl;
    private boolean keepCookies;
    private boolean noMiui;
    private boolean skipConfirm;
    private Class<? extends Activity> authorizeActivityClass;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setKeepCookies(boolean keepCookies) {
        this.keepCookies = keepCookies;
        return this;
    }

    public XiaomiOAuthorize setNoMiui(boolean noMiui) {
        this.noMiui = noMiui;
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        this.skipConfirm = skipConfirm;
        return this;
    }

    public XiaomiOAuthorize setCustomizedAuthorizeActivityClass(Class<? extends Activity> activityClass) {
        this.authorizeActivityClass = activityClass;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        return cancelled("Xiaomi account sign-in is not available");
    }

    public XiaomiOAuthFuture<String> callOpenApi(Context context, long appId, String path, String accessToken,
            String macKey, String macAlgorithm) {
        return cancelled("Xiaomi open API is not available");
    }

    private static <V> XiaomiOAuthFuture<V> cancelled(final String reason) {
        return new XiaomiOAuthFuture<V>() {
            @Override
            public V getResult() throws OperationCanceledException {
                throw new OperationCanceledException(reason);
            }
        };
    }
}
