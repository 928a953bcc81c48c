package app.net;

/**
 * The media of a call. The ordinal is what ActiveCall.CALL_TYPE_AUDIO and CALL_TYPE_VIDEO hold and
 * what the history row stores as mediatype.
 */
public enum CallMediaType {
    Audio,
    AudioVideo
}
