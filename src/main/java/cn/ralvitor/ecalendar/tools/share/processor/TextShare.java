/*
 * Builds a plain-text send intent holding the body and link, with the app name as the subject, and
 * starts it directly on the calling thread rather than posting to the handler. When there is a
 * link, the text is the body, a link label and the link. Without a link it is the body alone, and
 * when both are empty it is an empty string.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

import java.nio.charset.Charset;

public class TextShare extends ShareProcessor {
    public TextShare(ShareData c1) {
        super(c1, 0);
        platformType = 4;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void performShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String text = "";
        if (!TextUtils.isEmpty(contentUrl)) {
            String url = " 链接：";

            // The text is encoded in the platform default charset and decoded as UTF-8, which
            // leaves it unchanged where the default is UTF-8, as on Android. A null body becomes
            // "null" here.
            text = new String((contentBody + url).getBytes(), Charset.forName("UTF-8")) + contentUrl;
        } else if (!TextUtils.isEmpty(contentBody)) {
            text = new String(contentBody.getBytes(), Charset.forName("UTF-8"));
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name3));
        intent.setType("text/plain");

        activity.startActivity(intent);
    }

    @Override
    public void reportShare(String channel) {
        super.reportShare(channel);
    }
}
