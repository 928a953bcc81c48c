package com.ellazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows a suffix after the text set through setTextRemovePreSuffix.
 */
public class TextViewWithSuffix extends AppCompatTextView {

    String suffix = "";
    boolean suffixVisible;

    public TextViewWithSuffix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuffixVisible(String suffix, boolean visible) {
        this.suffix = suffix == null ? "" : suffix;
        suffixVisible = visible;
    }

    /**
     * Text that already ends with the suffix loses it first, so the suffix shows once.
     */
    public void setTextRemovePreSuffix(CharSequence text) {
        String content = text == null ? "" : text.toString();
        if (!TextUtils.isEmpty(suffix) && content.endsWith(suffix)) {
            content = content.substring(0, content.length() - suffix.length());
        }
        setText(suffixVisible ? content + suffix : content);
    }
}
