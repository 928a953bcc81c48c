package com.ellazo.view;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import emotion.EmotionParser;

public class EmotionEditText extends AppCompatEditText {
	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTextContextMenuItem(int id) {
		// Paste puts the clipboard text parsed into emoji spans in place of the selection. Any
		// exception, such as an empty clipboard, falls back to the default paste.
		if (id == android.R.id.paste) {
			// 如果是粘贴操作,先获取到剪贴板的文本内容，然后进行解析，将emoji 解析为SpannableString 对象，然后进行插入
			try {
				ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				String text = clipboardManager.getText().toString();
				Editable editable = getEditableText();
				SpannableString spannableString = EmotionParser.getInstance().parse(text, this);
				int position =Math.min(getSelectionStart(), getSelectionEnd());
				int end = Math.max(getSelectionStart(), getSelectionEnd());
				// A selection is replaced; a cursor at the end or with no selection appends.
				if(position >=0 && position<editable.length()){
					editable.replace(position, end, spannableString);
				}else{
					editable.append(spannableString);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
