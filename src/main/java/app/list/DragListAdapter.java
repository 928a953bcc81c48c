package app.list;

import android.widget.BaseAdapter;

/**
 * The adapter DragListView takes: as a row is dragged over another, swap moves it there in the
 * adapter's list.
 */
public abstract class DragListAdapter extends BaseAdapter {

    public abstract void swap(int from, int to);
}
