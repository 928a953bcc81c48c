/*
 * Side letter index with a large overlay letter. It inflates the side bar layout into itself and
 * listens to the bar. It shows the touched letter in the overlay and hides it when the touch ends,
 * passing both events to an optional outside listener.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellazo.R;

/**
 * 封装了带浮层的右边字母侧边栏
 */
public class HintSideBar extends RelativeLayout implements ContactSideBar.OnLetterTouchListener {
	
	private TextView hintText;// 中间大大的字母（浮层）
	/**
	 * May stay null; the overlay still updates without it.
	 */
	private ContactSideBar.OnLetterTouchListener chooseLetterListener;
	public HintSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_contact_sidebar, this);
		initViews();
	}

	private void initViews() {
		final ContactSideBar indexBar = (ContactSideBar) findViewById(R.id.contact_side_bar);
		hintText = (TextView) findViewById(R.id.contact_first_letter);

		indexBar.setOnTouchingLetterChangedListener(this);
	}

	@Override
	public void onTouchEnd() {
		hintText.setVisibility(GONE);
		if(chooseLetterListener != null){
			chooseLetterListener.onTouchEnd();
		}
	}

	@Override
	public void onLetterChanged(String s) {
		hintText.setText(s);
		hintText.setVisibility(VISIBLE);
		if(chooseLetterListener != null){
			chooseLetterListener.onLetterChanged(s);
		}
	}

	public void setOnChooseLetterChangedListener(ContactSideBar.OnLetterTouchListener chooseLetterListener) {
		this.chooseLetterListener = chooseLetterListener;
	}
}
