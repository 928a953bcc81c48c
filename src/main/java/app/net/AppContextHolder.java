package app.net;

import android.content.Context;

/**
 * Singleton holding an application context.
 */
public class AppContextHolder {
	/**
	 * Created eagerly, so getInstance never returns null. The context stays null until setContext
	 * runs.
	 */
	private static AppContextHolder instance = new AppContextHolder();
	Context context;
	
	public static AppContextHolder getInstance() {
		return instance;
	}
	
	/**
	 * Instantiates a new app context holder.
	 */
	private AppContextHolder() {
		
	}
	
	// Accessors
	
	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	/**
	 * @param context the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}
