/*
 * Turns plain text into lists of CharSequence pieces that a text view shows one after another.
 * splitUrls cuts out web addresses as link pieces, parseTopics colours #topic# runs, and
 * parseTopicsWithLink appends a link after the coloured text. Link pieces are SpannableStrings
 * built by link; a tap on one opens its address through an ACTION_VIEW intent.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts a record's text into pieces for TopicAndUrlTextView: web addresses become tappable links
 * (opened in the browser), #topics# are coloured; the pieces are shown one after another.
 */
public class TextRecognizeUtil {
    private static final Pattern URL = Pattern.compile("(https?://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+", Pattern.CASE_INSENSITIVE);
    /**
     * A topic is 1 to 40 characters other than # or a newline, set between two # signs, so "##" or
     * a topic broken across lines does not match.
     */
    private static final Pattern TOPIC = Pattern.compile("#[^#\\n]{1,40}#");
    private static TextRecognizeUtil instance;

    /**
     * Creates one shared instance lazily; synchronized so that threads calling it first at the
     * same time still get the same object.
     */
    public static synchronized TextRecognizeUtil getInstance() {
        if (instance == null) {
            instance = new TextRecognizeUtil();
        }
        return instance;
    }

    /**
     * The text as plain pieces and link pieces (SpannableString); linkText replaces the shown
     * address when given. Null when the text has no address.
     */
    public static ArrayList<CharSequence> splitUrls(Context context, String text, Object extra, String linkText,
                                                    String statsKey, boolean clickable) {
        // Empty or null text gives null, the same answer as text that has no address.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher m = URL.matcher(text);
        ArrayList<CharSequence> pieces = new ArrayList<>();
        int last = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            // Skips empty plain pieces when the text starts with an address or two addresses
            // touch.
            if (m.start() > last) {
                pieces.add(text.substring(last, m.start()));
            }
            // The link opens the matched address even when linkText replaces what is shown. A
            // color of -1 leaves the span's own link colouring.
            pieces.add(link(context, m.group(), TextUtils.isEmpty(linkText) ? m.group() : linkText, clickable, -1));
            last = m.end();
        }
        if (!found) {
            return null;
        }
        if (last < text.length()) {
            pieces.add(text.substring(last));
        }
        return pieces;
    }

    /** The text with its #topics# coloured (topicColor, -1 = the text colour). */
    public ArrayList<CharSequence> parseTopics(Context context, String text, String topicName, int topicColor, int textColor) {
        ArrayList<CharSequence> list = new ArrayList<>();
        // Null text gives an empty list here, unlike splitUrls, which returns null.
        if (text == null) {
            return list;
        }
        SpannableString s = new SpannableString(text);
        // -1 means leave the colour as it is. Since -1 is also opaque white, white cannot be asked
        // for this way.
        if (textColor != -1) {
            s.setSpan(new ForegroundColorSpan(textColor), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (topicColor != -1) {
            Matcher m = TOPIC.matcher(text);
            // Each topic gets its own span over its range, laid after the span that colours the
            // whole text.
            while (m.find()) {
                s.setSpan(new ForegroundColorSpan(topicColor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        list.add(s);
        return list;
    }

    /** The text followed by a "linkText" link to url. */
    public ArrayList<CharSequence> parseTopicsWithLink(Context context, String text, String url, String postId,
                                                       String linkText, int topicColor, int textColor) {
        // The list holds one piece, the coloured text. A space and the link, drawn in textColor,
        // are added only when url is non-empty.
        ArrayList<CharSequence> list = parseTopics(context, text, "", topicColor, textColor);
        if (!TextUtils.isEmpty(url)) {
            list.add(" ");
            list.add(link(context, url, linkText, true, textColor));
        }
        return list;
    }

    private static CharSequence link(final Context context, final String url, String shown, boolean clickable, int color) {
        SpannableString s = new SpannableString(shown);
        // When clickable is false the piece is just the text, coloured only if color is not -1.
        if (clickable) {
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String target = url.regionMatches(true, 0, "http", 0, 4) ? url : "http://" + url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target).normalizeScheme());
                    // NEW_TASK lets the activity start from a context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no app can open the address, the tap does nothing.
                    try {
                        context.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color != -1) {
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
