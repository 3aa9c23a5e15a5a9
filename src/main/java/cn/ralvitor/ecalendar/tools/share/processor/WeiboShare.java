/*
 * Builds a Weibo post from the one-line message, or the body when that is empty, plus the link.
 * The text is trimmed to fit a weighted length in which ASCII characters count half, and a fixed
 * mention suffix is appended. On the data's handler it then starts the Weibo share activity with
 * that text and an image path. The listener is passed through a static field on that activity, so
 * each new share replaces the previous one. reportShare also signals onSuccess.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.tools.share.ShareData;
import cn.ralvitor.ecalendar.tools.share.WeiBoShareActivity;

/**
 * Shares text and an image to Weibo.
 */
public class WeiboShare extends ShareProcessor {
    private String mShareText = "";

    public WeiboShare(ShareData c1, int type) {
        super(c1, type);
        platformType = 4;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void performShare() {
        mShareText = "";
        // Both branches pick the same text; without a link, buildText gets an empty link.
        if (!TextUtils.isEmpty(contentUrl)) {
            String content = TextUtils.isEmpty(oneMessage) ? contentBody : oneMessage;
            mShareText = buildText(content, contentUrl);
        } else {
            String content = TextUtils.isEmpty(oneMessage) ? contentBody : oneMessage;
            mShareText = buildText(content, "");
        }
        mShareText = mShareText + " @ExampleApp 中国最好的日历";
        data.handler.post(new Runnable() {
            @Override
            public void run() {
                // The Weibo-specific image is preferred; otherwise the default image is used.
                String mFilePath = data.weiboImagePath;
                if (TextUtils.isEmpty(mFilePath)) {
                    mFilePath = data.defaultImagePath;
                }
                // A static field, so only the latest share's listener is kept.
                WeiBoShareActivity.shareCallback = listener;
                WeiBoShareActivity.start(activity, mShareText, mFilePath);
            }
        });
    }

    /**
     * The text is kept whole if the text plus link weighs at most 130, if the link alone weighs
     * over 130, or if "......" plus the link weighs 110 or more. Otherwise the text is cut. For
     * example, a 40-character ASCII link weighs 20 and "......" plus the link weighs 23, so 87 CJK
     * characters are kept, for a total weight of 110.
     */
    private String buildText(String contentNotNull, String contentUrl) {
        String mShareText = "";
        String firstline = contentNotNull == null ? "" : contentNotNull;
        long len = weightedLength(firstline + contentUrl);
        if (len <= 130) {
            mShareText = firstline + "\n" + contentUrl;
        } else {
            if (weightedLength(contentUrl) > 130) {
                mShareText = firstline + "\n" + contentUrl;
            } else {
                len = weightedLength("......" + contentUrl);
                if (len >= 110) {
                    mShareText = firstline + "\n" + contentUrl;
                } else {
                    // Cut the text so that it plus "......" and the link stays within the limit
                    len = truncatedLength(firstline, (int)len);
                    // min keeps substring in range, although the count never goes past the text
                    // length.
                    mShareText =
                        firstline.substring(0, (int)Math.min(len, firstline.length())) + "......" + contentUrl;
                }
            }
        }
        return mShareText;
    }

    // Number of leading characters that fit into the remaining weight; ASCII characters count half
    private long truncatedLength(CharSequence text, int bias) {
        double[] res = {0, 0};

        for (int i = 0; i < text.length() && res[0] < 110 - bias; i++) {
            char c = text.charAt(i);
            res[1]++;
            // Characters 1 to 126 weigh half; NUL, DEL and everything above weigh one.
            if (c > 0 && c < 127) {
                res[0] += 0.5;
            } else {
                res[0]++;
            }
        }

        return (long)res[1];
    }

    // Weibo-style length where ASCII characters count half
    private long weightedLength(CharSequence text) {

        double len = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0 && c < 127) {
                len += 0.5;
            } else {
                len += 1;
            }
        }

        // The total is rounded half up, so three ASCII characters (1.5) count as 2.
        return Math.round(len);
    }

    @Override
    public void reportShare(String channel) {
        super.reportShare(channel);
        // onSuccess fires as soon as the stats thread starts, without waiting for its result.
        if (listener != null)
            listener.onSuccess();
    }
}
