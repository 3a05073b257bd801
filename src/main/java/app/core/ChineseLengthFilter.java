package app.core;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input length filter that counts Chinese characters as 2 characters.
 */
public class ChineseLengthFilter implements InputFilter {

    /**
     * The range covers the CJK Unified Ideographs block from U+4E00 to U+9FA5. Other wide
     * characters count as 1.
     */
    String pattern = "[\\u4e00-\\u9fa5]";
    int maxLength;

    public ChineseLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    private int countChineseChars(String text) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        int count = 0;
        while (m.find()) {
            // groupCount is 0 for this pattern, so each match adds exactly 1.
            for (int i = 0; i <= m.groupCount(); i++) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Each kept and incoming ideograph counts twice. If the total exceeds maxLength, the
        // whole insertion is rejected, not trimmed. The replaced range dstart..dend is not
        // kept. Example: with maxLength 10, "ab" plus a three-ideograph insertion counts
        // 2 + 6 = 8, which is accepted.
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        return (kept.length() + countChineseChars(kept)
                + (source.toString().length() + countChineseChars(source.toString())) > maxLength)
                ? "" : source;
    }
}
