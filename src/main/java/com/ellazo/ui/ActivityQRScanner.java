package com.ellazo.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner of the login screen: zxing-android-embedded's capture screen.
 */
public class ActivityQRScanner extends CaptureActivity {
}
