package app.net;

/**
 * Turns a call type constant (ActiveCall.CALL_TYPE_*) into its media type; unknown values are audio.
 */
public class CallTypeConverter {

    public static CallMediaType toCallType(int type) {
        return type == CallMediaType.AudioVideo.ordinal() ? CallMediaType.AudioVideo : CallMediaType.Audio;
    }
}
