/*
 * Stand-in for the app's native library (common.libs.EcalendarLib, a JNI library that is not
 * here). It keeps no secret:
 * - doTheEncrypt is a reversible encoding of text: mode 1 encodes, any other mode decodes.
 *   Each line is turned into Base64 of its UTF-8 bytes and the line breaks are kept, so blocks
 *   appended one after another to a backup file (each ending in "\n") decode back line by
 *   line to exactly the text that was written.
 * - ab() is the base URL of the account server, taken from the system property
 *   "ecalendar.account.host" (default "http://127.0.0.1").
 */
package cn.ralvitor.ecalendar.common.libs;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

public class EcalendarLib {

    public static final String ACCOUNT_HOST_PROPERTY = "ecalendar.account.host";
    private static final String DEFAULT_ACCOUNT_HOST = "http://127.0.0.1";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final EcalendarLib INSTANCE = new EcalendarLib();

    private EcalendarLib() {
    }

    public static EcalendarLib getInstance() {
        return INSTANCE;
    }

    /**
     * Mode 1 encodes text, any other mode decodes what mode 1 produced. Null text gives "".
     * A line that is not valid Base64 cannot be decoded and is returned as it is.
     */
    public String doTheEncrypt(Context context, String text, int mode) {
        if (text == null) {
            return "";
        }
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length() * 4 / 3 + 4);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            String line = lines[i];
            if (line.isEmpty()) {
                continue;
            }
            if (mode == 1) {
                sb.append(Base64.encodeToString(line.getBytes(UTF_8), Base64.NO_WRAP));
            } else {
                try {
                    sb.append(new String(Base64.decode(line, Base64.NO_WRAP), UTF_8));
                } catch (IllegalArgumentException e) {
                    sb.append(line);
                }
            }
        }
        return sb.toString();
    }

    /** Base URL of the account server. */
    public String ab() {
        return System.getProperty(ACCOUNT_HOST_PROPERTY, DEFAULT_ACCOUNT_HOST);
    }
}
