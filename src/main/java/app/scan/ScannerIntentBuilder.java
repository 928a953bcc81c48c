/*
 * Subclasses the library's IntentIntegrator so that its setters return this subclass, letting the
 * login screen chain setBeepEnabled and setCaptureActivity and then call start. start launches the
 * scanner through initiateScan, and the result comes back to the activity passed to the
 * constructor.
 */
package app.scan;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * zxing-android-embedded's scan request, in the chained form the login screen uses.
 */
public class ScannerIntentBuilder extends IntentIntegrator {

    public ScannerIntentBuilder(Activity activity) {
        super(activity);
    }

    /**
     * Returning this subclass instead of IntentIntegrator is what lets calls keep chaining up to
     * start.
     */
    @Override
    public ScannerIntentBuilder setBeepEnabled(boolean enabled) {
        super.setBeepEnabled(enabled);
        return this;
    }

    @Override
    public ScannerIntentBuilder setCaptureActivity(Class<?> captureActivity) {
        super.setCaptureActivity(captureActivity);
        return this;
    }

    public void start() {
        initiateScan();
    }
}
