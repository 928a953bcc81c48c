/*
 * Wraps a fixed value with a checked flag that starts false, so the value can be used wherever
 * android.widget.Checkable is expected.
 */
package app.net;

import android.widget.Checkable;

public class CheckableHolder<T>  implements Checkable{
	boolean checked;
	final T value;
	public CheckableHolder(T value)
	{
		this.value = value;
		checked = false;
	}
	public T getValue()
	{
		return value;
	}
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {	
		this.checked = checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
	}
	

}
