/*
 * Carries one change notice from an Observable: the kind of change, from Action, and the object it
 * concerns, read back through getAction and getPayload.
 */
package app.net;

import java.util.Observable;

public class ChangeEvent {
	public enum Action {
		ACTIONT_ADD,
		ACTIONT_ADD_CONNECTION,
		ACTIONT_REMOVE,
		ACTIONT_REMOVE_CONNECTION,
		ACTIONT_CLEAR,
		ACTIONT_UPDATE
	}
	
	Action action = Action.ACTIONT_ADD;
	boolean changed = false;
	Object payload;
	Observable source;
	
	public ChangeEvent(Observable source, Object payload, Action action) {
		this.source = source;
		this.payload = payload;
		this.action = action;
	}
	
	public Action getAction() {
		return action;
	}
	
	public Object getPayload() {
		return payload;
	}
}
