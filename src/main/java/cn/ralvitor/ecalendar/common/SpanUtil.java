/*
 * Joins three strings into one SpannableString and styles only the middle one.
 */
package cn.ralvitor.ecalendar.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class SpanUtil {

    /**
     * A null first or last becomes "". The span covers [first.length(),
     * first.length()+second.length()), so "a","bc","d" styles "bc" at [1,3). textSize is in
     * pixels, and INCLUSIVE_EXCLUSIVE extends the style to text inserted at the start of the range
     * only.
     */
    public static SpannableString buildSpannedText(String first, String second, int color, int textSize, boolean isBold, String last) {
        first = first == null ? "" : first;
        last = last == null ? "" : last;

        String total = first + second + last;
        SpannableString spannableString = new SpannableString(total);
        spannableString.setSpan(new ForegroundColorSpan(color), first.length(), (second + first).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (isBold) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), first.length(), (second + first).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        spannableString.setSpan(new AbsoluteSizeSpan(textSize), first.length(), (second + first).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
