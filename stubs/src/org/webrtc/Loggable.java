/*
 * Stand-in for WebRTC's log sink interface (org.webrtc.Loggable), with only what app.net.FileLogger
 * implements. Nothing here calls it: no media engine runs in this build, so no engine log records
 * are produced.
 */
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
