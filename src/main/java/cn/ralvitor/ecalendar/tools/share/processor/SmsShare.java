/*
 * Opens the SMS composer on the handler thread with body, link and title as the message text, then
 * reports the share under the SMS channel.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;
import android.net.Uri;

import cn.ralvitor.ecalendar.tools.share.ShareData;

/**
 * Opens the SMS composer with the share text.
 */
public class SmsShare extends ShareProcessor {
    public SmsShare(ShareData c1) {
        super(c1, 0);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void performShare() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // "smsto:" with no number leaves the recipient for the user to fill in.
                Uri uri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The text reads body, newline, link, two spaces, title. A null field shows up as
                // "null" through string concatenation.
                intent.putExtra("sms_body", contentBody + "\n" + contentUrl + "  " + contentTitle);
                activity.startActivity(intent);

                // The share is reported once the composer opens, not when a message is sent.
                reportShare("SMS");
            }
        });
    }

    @Override
    public void reportShare(String channel) {
        super.reportShare(channel);
    }
}
