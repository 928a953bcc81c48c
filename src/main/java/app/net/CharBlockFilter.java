/*
 * Strips every character listed in disallowedChars from text that is typed or pasted into an edit
 * field.
 */
package app.net;

import android.text.InputFilter;
import android.text.Spanned;

public class CharBlockFilter implements InputFilter {

    final String disallowedChars;

    public CharBlockFilter(String disallowedChars) {
        this.disallowedChars = disallowedChars;
    }

    /**
     * Returns null when nothing was removed, which keeps the input unchanged; otherwise it returns
     * the stripped text as the replacement. Example: with disallowedChars "<>" and source "a<b>",
     * the result is "ab".
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        String refinedText = "";
        for (int i = 0; i < source.length(); i++) {
            if (disallowedChars.indexOf(source.charAt(i)) < 0) {
                refinedText = refinedText + source.charAt(i);
            }
        }
        return refinedText.length() == source.length() ? null : refinedText;
    }
}
