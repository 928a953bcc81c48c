/*
 * Autocomplete field that draws a fixed string in its left padding, before the typed text, and can
 * filter suggestions on any input. setPreSuffix widens the padding by the string's width and
 * onDraw paints the string there. The text helpers add the string or strip it, so callers can move
 * between the typed text and the full text.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * 带前缀的下拉自动补全输入框
 */
public class DropDownListTextView extends  AppCompatAutoCompleteTextView{
	/**
	 * While true, enoughToFilter reports true for any input, empty included.
	 */
	boolean alwaysFilter = true;
	String preSuffix = "";
	/**
	 * The starting value acts as a marker: onDraw changes the paint colour only when this differs
	 * from it.
	 */
	int preSuffixColor = 0xE6DB454D;
	private int prefixPaddingLeft;
	/**
	 * Left padding before the prefix, where onDraw starts drawing it; prefixPaddingLeft is this
	 * plus the prefix's width.
	 */
	private int prefixLeft;

	public DropDownListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置文本前缀,或后缀
	 * @param preSuffix 前缀后缀
	 * @param spaceExist 是否存在空格
	 */
	public void setPreSuffix(CharSequence preSuffix ,boolean spaceExist) {
		this.preSuffix = preSuffix == null ? "" : preSuffix.toString();
		prefixLeft = prefixPaddingLeft = getPaddingLeft();
		String suffix = this.preSuffix;
		if(spaceExist && !TextUtils.isEmpty(suffix)){
			suffix+=" ";
		}
		// Measured with the view's own text paint, so the gap matches what onDraw draws; the
		// optional space only widens the gap.
		prefixPaddingLeft += (int) getPaint().measureText(suffix);
		int top = getPaddingTop();
		int bottom = getPaddingBottom();
		int right = getPaddingRight();
		this.setPadding(prefixPaddingLeft, top, right, bottom);
		this.invalidate();
	}
	@Override
	public boolean enoughToFilter() {
		return alwaysFilter || super.enoughToFilter();
	}

	/**
	 * 获取在有前缀 的情况下获取文本
	 */
	public String getTextWithPreSuffix() {
		String currentText = super.getText() != null ? super.getText()
				.toString() : "";
		if (!TextUtils.isEmpty(preSuffix)) {
			currentText = preSuffix + currentText;
		}
		return currentText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = getPaint();
		if (!TextUtils.isEmpty(preSuffix)) {
			if(preSuffixColor != 0xE6DB454D){
				paint.setColor(preSuffixColor);
			}
			// In the padding setPreSuffix made for it, on the text's baseline; it stays put while
			// the text scrolls. TextView sets its text colour again before each draw.
			canvas.drawText(preSuffix, getScrollX() + prefixLeft, getBaseline(), paint);
		}
	}

	/**
	 * 为 true 时每次输入都进行过滤
	 */
	public void setAlwaysFilter(boolean alwaysFilter) {
		this.alwaysFilter = alwaysFilter;
	}

	/**
	 * 设置前缀字符颜色
	 * 
	 * @param color   颜色资源 id
	 */
	public void setPreSuffixColor(int color) {
		// Takes a colour resource id and stores the colour it resolves to.
		this.preSuffixColor = getResources().getColor(color);
	}


	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}

	/**
	 * 去除前缀后缀字符串，在设置
	 */
	public void setTextRemovePreSuffix(CharSequence text){
		if(TextUtils.isEmpty(preSuffix) || TextUtils.isEmpty(text)){
			super.setText(text);
		}else{
			String textContent = text.toString();
			// Strips one leading copy: with the prefix "#", the text "#abc" is set as "abc"; other
			// text is set as given.
			if (textContent.startsWith(preSuffix)) {
				textContent = textContent.substring(preSuffix.length());
				super.setText(textContent);
			}else{
				super.setText(textContent);
			}
		}
	}
	
	@Override
	public void setText(CharSequence text, boolean filter) {
		super.setText(text, filter);
	}
	

	
}
