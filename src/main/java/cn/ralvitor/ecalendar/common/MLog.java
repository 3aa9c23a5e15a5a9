/*
 * Sends log calls to android.util.Log under a tag taken from the arguments, and reads an input
 * stream into one string. tagOf and messageOf split the same varargs array: a call with one part
 * logs that part under DEFAULT_TAG, and a longer call uses its first part as the tag.
 */
package cn.ralvitor.ecalendar.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The app's log. Each call takes one or more parts; with several, the first is the tag and the rest
 * are joined into the message (MLog.d(LogTags.TAG, "闹钟", "...")).
 */
public class MLog {
    private static final String DEFAULT_TAG = LogTags.TAG;

    public static void d(String... parts) {
        Log.d(tagOf(parts), messageOf(parts));
    }

    public static void i(String... parts) {
        Log.i(tagOf(parts), messageOf(parts));
    }

    public static void e(String... parts) {
        Log.e(tagOf(parts), messageOf(parts));
    }

    public static void e(Exception e) {
        Log.e(DEFAULT_TAG, String.valueOf(e), e);
    }

    /**
     * A null first part among several still falls back to DEFAULT_TAG, and messageOf still leaves
     * that part out of the message.
     */
    private static String tagOf(String[] parts) {
        return parts != null && parts.length > 1 && parts[0] != null ? parts[0] : DEFAULT_TAG;
    }

    private static String messageOf(String[] parts) {
        if (parts == null || parts.length == 0) {
            return "";
        }
        if (parts.length == 1) {
            return String.valueOf(parts[0]);
        }
        // Parts after the first are joined with single spaces, and a null part becomes the text
        // null, so d("A", "b", null) logs "b null" under tag A.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (i > 1) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Reads the whole stream as UTF-8 text and closes it; lines keep their '\n'. */
    public static String convertStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        if (is == null) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // A '\n' goes only between lines, so a trailing line break is dropped and '\r\n'
            // endings come out as '\n'.
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    sb.append('\n');
                }
                sb.append(line);
                first = false;
            }
        } catch (IOException e) {
            // After a read error, the text read before it is still returned.
            Log.e(DEFAULT_TAG, "read failed", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                } else {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }
}
