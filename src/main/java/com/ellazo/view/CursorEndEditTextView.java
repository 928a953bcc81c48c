package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose text, when set through setTextCursorEnd, is followed by the cursor.
 */
public class CursorEndEditTextView extends AppCompatEditText {

    public CursorEndEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null shows as "".
     */
    public void setTextCursorEnd(String text) {
        setText(text);
        setSelection(getText().length());
    }
}
