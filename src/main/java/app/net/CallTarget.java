package app.net;

/**
 * The far end of a call as the SIP stack names it: its URI and display name.
 */
public class CallTarget {
    String uri;
    String displayName;

    public CallTarget(String uri, String displayName) {
        this.uri = uri;
        this.displayName = displayName;
    }

    public String getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }
}
