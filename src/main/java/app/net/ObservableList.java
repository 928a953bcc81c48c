package app.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * A list that tells its observers of each change with a ChangeEvent (ACTIONT_ADD, ACTIONT_REMOVE,
 * ACTIONT_CLEAR). With notifyChanges false it stays silent.
 */
public class ObservableList<T> extends Observable {
    final List<T> items = new ArrayList<>();
    final boolean notifyChanges;

    public ObservableList(boolean notifyChanges) {
        this.notifyChanges = notifyChanges;
    }

    /**
     * A copy, safe to iterate while the list changes.
     */
    public synchronized List<T> snapshot() {
        return new ArrayList<>(items);
    }

    public void add(T item) {
        synchronized (this) {
            items.add(item);
        }
        changed(item, ChangeEvent.Action.ACTIONT_ADD);
    }

    public void remove(T item) {
        boolean removed;
        synchronized (this) {
            removed = items.remove(item);
        }
        if (removed) {
            changed(item, ChangeEvent.Action.ACTIONT_REMOVE);
        }
    }

    public void clear() {
        synchronized (this) {
            items.clear();
        }
        changed(null, ChangeEvent.Action.ACTIONT_CLEAR);
    }

    /**
     * Tells the observers that item itself changed.
     */
    public void update(T item) {
        changed(item, ChangeEvent.Action.ACTIONT_UPDATE);
    }

    void changed(T item, ChangeEvent.Action action) {
        if (notifyChanges) {
            setChanged();
            notifyObservers(new ChangeEvent(this, item, action));
        }
    }
}
