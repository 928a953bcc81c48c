/*
 * Callback for an API operation's refresh moving through start, stop, success or failure.
 */
package app.net;

public interface RefreshListener {
    public static enum RefreshState {
        REFRESH_START, REFRESH_STOP, REFRESH_SUCCESS, REFRESH_FAILED
    };
    public void onRefreshState(ApiUrls.ApiOperation type, RefreshState state);
}
