/*
 * Stand-in for the Xiaomi account SDK's authorization result (com.xiaomi.account.openauth).
 * The stand-in XiaomiOAuthorize never produces one: sign-in is always cancelled.
 */
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {

    private final String accessToken;
    private final String expiresIn;
    private final String macKey;
    private final String macAlgorithm;

    XiaomiOAuthResults(String accessToken, String expiresIn, String macKey, String macAlgorithm) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }
}
