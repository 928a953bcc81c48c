/*
 * Boots the application under Robolectric with native graphics on a 360x640 dp xhdpi screen, and
 * resolves the package's launch intent to a set-up activity. It then advances the main looper so
 * that the splash screen starts its successor, and builds that activity too. start turns any
 * intent's component name into a running activity, and save renders an activity's decor view into
 * a PNG. StandIns is opened before everything else and closed after it through try-with-resources.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: the manifest's MAIN/LAUNCHER activity shows the splash, then the next screen.
 * Run alone (see README), it prints that screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsTheSplashThenTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandIns standIns = StandIns.start(app)) {
            // The user has allowed the microphone when Android asked.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = start(launch);
            assertEquals(PortActivityLogo.class, splash.getClass());

            // Three seconds of looper time let the splash screen's delayed start run. Without it,
            // the next line gets no started intent and start fails on it.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            Activity shown = start(shadowOf(splash).getNextStartedActivity());
            System.out.println("Showing: " + shown.getClass().getName());
            save(shown, new File("target", "start.png"));
            assertEquals(PortActivityLogin.class, shown.getClass());
            // The scan button's placeholder art carries its word.
            ViewGroup scan = (ViewGroup) shown.findViewById(R.id.activity_login_qrscanner).getParent();
            // The scan button's parent holds its placeholder art, and child 1 of that parent is
            // read as the text view that must show login_scan_word.
            assertEquals(app.getString(R.string.login_scan_word), ((TextView) scan.getChildAt(1)).getText().toString());
        }
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so start works for whichever
        // activity the intent names. The cast to an Activity subclass is unchecked, hence the
        // suppression above.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view was measured and laid out by setup, so its size is the configured
        // screen's. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target may not exist when the test runs alone. mkdirs creates it and does nothing if it
        // is already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
