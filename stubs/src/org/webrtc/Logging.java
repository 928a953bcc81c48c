/*
 * Stand-in for WebRTC's Logging class, reduced to the Severity levels that app.net.FileLogger
 * switches on. It does not log anything itself.
 */
package org.webrtc;

public class Logging {

    public enum Severity {
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR
    }
}
