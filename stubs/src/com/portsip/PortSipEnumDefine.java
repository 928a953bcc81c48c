/*
 * Stand-in for the SIP SDK's constants holder (com.portsip.PortSipEnumDefine). It holds only the
 * values this app uses: the audio devices, the transports an account can name (UDP, TCP, TLS in
 * the app's own order) for PortSipSdk.initialize, and the two record file formats SipCallManager
 * passes to startRecord (3 audio, 4 video). Values are this stand-in's own.
 */
package com.portsip;

public class PortSipEnumDefine {

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;
    public static final int TRANSPORT_TLS = 2;

    /** Recorded audio goes to an .mp3 file. */
    public static final int FILEFORMAT_MP3 = 3;
    /** Recorded audio and video go to an .mp4 file. */
    public static final int FILEFORMAT_MP4 = 4;

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }
}
