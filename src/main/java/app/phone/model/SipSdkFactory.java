package app.phone.model;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

/**
 * The app's one SIP SDK instance. It remembers whether the SDK was initialized and whether a
 * listener hears its events: isInitialized() gates audio routing, isReady() gates registration.
 */
public class SipSdkFactory extends PortSipSdk {

    private static SipSdkFactory instance;

    private boolean initialized = false;
    private boolean hasListener = false;

    private SipSdkFactory() {
    }

    public static synchronized SipSdkFactory createSdk() {
        if (instance == null) {
            instance = new SipSdkFactory();
        }
        return instance;
    }

    public static SipSdkFactory getSdk() {
        return createSdk();
    }

    public static SipSdkFactory getInstance() {
        return createSdk();
    }

    @Override
    public int initialize(int transport, int localSipPort) {
        int result = super.initialize(transport, localSipPort);
        initialized = result == 0;
        return result;
    }

    @Override
    public void unInitialize() {
        super.unInitialize();
        initialized = false;
    }

    @Override
    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        super.setOnPortSIPEvent(listener);
        hasListener = listener != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReady() {
        return initialized && hasListener;
    }
}
