package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The A-Z index beside a contact list; lists that follow it implement its listener.
 */
public class ContactSideBar extends View {

    public interface OnLetterTouchListener {
        void onLetterSelected(String letter);

        void onSideBarRelease();
    }

    public ContactSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
