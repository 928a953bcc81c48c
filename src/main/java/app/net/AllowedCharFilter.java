/*
 * Keeps only the characters of source that SipUriParser.isAllowedText accepts, testing each as a
 * one-character string; the returned text replaces what was entered.
 */
package app.net;

import android.text.InputFilter;
import android.text.Spanned;

public class AllowedCharFilter implements InputFilter {
	@Override
	public CharSequence  filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String allowedText = "";
		for (int i = 0; i < source.length(); i++) {
			if ( SipUriParser.isAllowedText("" + source.charAt(i))) {
				allowedText = allowedText + source.charAt(i);
			}
		}
		return allowedText;
	}
}
