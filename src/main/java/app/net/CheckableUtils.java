/*
 * Bulk helpers for lists of CheckableHolder: test whether every holder is checked, or give all of
 * them one checked state.
 */
package app.net;

import java.util.ArrayList;

public class CheckableUtils<T> {
	
	public static <T> boolean allChecked(ArrayList<CheckableHolder<T>> checkables) {
		
		for (CheckableHolder<T> h : checkables) {
			if (!h.isChecked()) {
				return false;
			}
		}
		// An empty list counts as all checked.
		return true;
	}
	
	public static <T> void setAllChecked(ArrayList<CheckableHolder<T>> checkables, boolean checked) {
		for (CheckableHolder<T> h : checkables) {
			h.setChecked(checked);
		}
	}
}
