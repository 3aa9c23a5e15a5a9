package cn.ralvitor.ecalendar.common;

import android.util.Base64;

/**
 * Builds the auth_token request parameter from the JSON the caller assembled (access token,
 * platform and device). The token is computed from those bytes alone, with no key: it is their
 * Base64 form, so the server reads the same JSON back.
 */
public class TokenEncoder {

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
