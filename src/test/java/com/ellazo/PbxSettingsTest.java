/*
 * Drives the PBX extension settings screen and its forwarding pickers under Robolectric, against a
 * local PbxServer that each test starts on a free port. The app's web URL and a saved account are
 * in place before any screen opens. Each test opens the screen through open(), which waits until
 * the loading mask is gone. It then reads the filled fields, walks each forwarding spinner through
 * its picker activity and back, or sets a time through the dialog. await gives the main looper and
 * the server's replies time together, and fails the test if the condition never holds.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.ApiUrls;
import app.phone.model.PreferenceStore;

import com.ellazo.manager.AccountManager;
import com.ellazo.ui.PortActivityPbxSettingTotal;
import com.ellazo.ui.PortActivityQueueSelect;
import com.ellazo.ui.PortActivityRingGroupSelect;
import com.ellazo.ui.PortActivityTransferNumberSelect;
import com.ellazo.ui.PortActivityVPSelect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.PbxServer;

/**
 * The PBX extension settings screen (J34) and its forwarding pickers, for extension 101 against the
 * PBX stand-in (stubs/data/pbx.json: extension_params of 101, 120 extensions, 3 ring groups, 2
 * virtual receptionists, 2 call queues).
 */
@RunWith(RobolectricTestRunner.class)
public class PbxSettingsTest {

    /**
     * Shared by setUp and tearDown: the Robolectric application and the server it talks to.
     */
    Application app;
    PbxServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; getPort reads the chosen one back for the URL
        // below.
        server = new PbxServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        // Set before any screen opens, so the settings screen sends its requests to this server
        // and not elsewhere.
        PreferenceStore.getInstance().putString(app, ApiUrls.WEB_URL_KEY, "http://127.0.0.1:" + server.getPort());
        // The screen loads settings for the saved account's extension, so the account must exist
        // before open().
        AccountManager.saveAccount(app, StandIns.account());
    }

    @After
    public void tearDown() throws Exception {
        // The web sessions end while the server is still running; stopping the server first would
        // end them against a closed port.
        StandIns.endWebSessions(app);
        server.stop();
    }

    /**
     * Each round advances the main looper by 50 ms and also sleeps 50 ms of real time, so posted
     * callbacks and the server's replies both progress. With 200 rounds that allows about 10 s,
     * after which the final assert fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The settings screen once the PBX's answer has filled it. */
    static PortActivityPbxSettingTotal open() throws InterruptedException {
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        // The mask hides once the PBX answer has been applied, so fields read after this hold the
        // server's values rather than defaults.
        await(() -> screen.findViewById(R.id.mask).getVisibility() == View.GONE);
        return screen;
    }

    /**
     * Takes a View rather than an Activity so it can search inside one office-hours row, whose
     * start_time and end_time ids repeat in every day's row.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * getSelectedItem returns the spinner's entry object; toString gives the label the assertions
     * compare against.
     */
    static String selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem().toString();
    }

    static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    @Test
    public void screenShowsTheExtensionsSettingsFromThePbx() throws Exception {
        PortActivityPbxSettingTotal screen = open();
        // The decor view is the root that text() searches for ids across the whole window.
        View root = screen.getWindow().getDecorView();
        // Profile
        assertEquals("secret", text(root, R.id.pbx_general_pw_et));
        assertEquals("Aaron", text(root, R.id.pbx_general_fn_et));
        assertEquals("Abbott", text(root, R.id.pbx_general_ln_et));
        assertEquals("MALE", selected(screen, R.id.pbx_general_gender_sp));
        assertEquals("ext101@pbx.test", text(root, R.id.pbx_general_email_et));
        // Voicemail
        assertTrue(checked(screen, R.id.pbx_vm_open_sw));
        assertTrue(checked(screen, R.id.pbx_vm_auth_sw));
        assertEquals("4321", text(root, R.id.pbx_general_pin_et));
        assertEquals("en-US", selected(screen, R.id.pbx_vm_language_sp));
        assertEquals("NO", selected(screen, R.id.pbx_vm_readnum_sp));
        // Options
        assertEquals("5550101", text(root, R.id.pbx_options_outid_et));
        assertEquals("5550100", text(root, R.id.pbx_options_emergency_et));
        assertTrue(checked(screen, R.id.pbx_options_audio_sw));
        assertFalse(checked(screen, R.id.pbx_options_video_sw));
        // Office hours: the extension's own (CUSTOM)
        assertTrue(checked(screen, R.id.pbx_oh_special_sw));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbx_oh_special_ll).getVisibility());
        // Each day row holds its own start and end fields: Monday starts 09:00 and Friday ends
        // 15:00. Sunday's empty start shows that a day without hours stays blank.
        assertEquals("09:00", text(screen.findViewById(R.id.pbx_oh_mon_value), R.id.start_time));
        assertEquals("15:00", text(screen.findViewById(R.id.pbx_oh_fri_value), R.id.end_time));
        assertEquals("", text(screen.findViewById(R.id.pbx_oh_sun_value), R.id.start_time));
    }

    @Test
    public void eachPickerListsThePbxEntriesAndTheChoiceShows() throws Exception {
        PortActivityPbxSettingTotal screen = open();
        // {spinner, position in anction_noanswer, target row, entries listed}, with the second
        // entry picked.
        int[][] cases = {
                {R.id.pbx_fr_busy_sp, 1, R.id.pbx_fr_busy_to, 120},
                {R.id.pbx_fr_noanswer_sp, 2, R.id.pbx_fr_noanswer_to, 3},
                {R.id.pbx_fr_office_sp, 4, R.id.pbx_fr_office_to, 2},
                {R.id.pbx_fr_outoffice_sp, 5, R.id.pbx_fr_outoffice_to, 2}};
        // shown[i] is the row text expected after cases[i]; the busy case picks the second of 120
        // extensions, which gives "102 Abigail Barlow".
        String[] shown = {"102 Abigail Barlow", "6002 Support", "7002 After Hours", "8002 Billing"};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            ((Spinner) screen.findViewById(c[0])).setSelection(c[1]);
            // Lets the spinner's selection listener run; it starts the matching picker for a
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Pops the intent the screen started, so each pass sees only its own picker.
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            // Builds whichever picker class the intent names, with that same intent, so the picker
            // gets the screen's extras.
            Activity picker = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    started.intent).setup().get();
            ListView list = picker.findViewById(R.id.pbx_select_list);
            // Waits until the picker's list holds the PBX's entries, for example 3 for the ring
            // groups. Clicking earlier could hit an empty list.
            await(() -> list.getAdapter().getCount() == c[3]);
            // Position 1 is the second entry, matching the choice assumed in shown.
            shadowOf(list).performItemClick(1);
            assertTrue(picker.isFinishing());
            // Hands the picker's result code and intent back to the screen as if the picker had
            // returned, which fills the target row.
            shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                    shadowOf(picker).getResultIntent());
            assertEquals(shown[i], text(screen.getWindow().getDecorView(), c[2]));
        }
    }

    // A picker recreated (turning the phone) holds one list, not two; the call's transfer picker too.
    @Test
    public void recreatedPickersHoldOneList() {
        // Covers the three forwarding pickers and the in-call transfer picker.
        for (Class<? extends Activity> type : Arrays.asList(PortActivityRingGroupSelect.class,
                PortActivityVPSelect.class, PortActivityQueueSelect.class, PortActivityTransferNumberSelect.class)) {
            // recreate() rebuilds the activity as a rotation does, restoring any saved fragments
            // before onCreate runs again.
            Activity picker = Robolectric.buildActivity(type).setup().recreate().get();
            // Only fragments in the conten_fragment container are counted; the class name in the
            // message shows which picker failed.
            assertEquals(type.getSimpleName(), 1, picker.getFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment.getId() == R.id.conten_fragment).count());
        }
    }

    @Test
    public void aPickedOfficeTimeShowsInItsField() throws Exception {
        PortActivityPbxSettingTotal screen = open();
        // The Tuesday row's start field, looked up within its row because every row reuses the
        // start_time id.
        TextView start = screen.findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.start_time);
        start.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime followed by the positive button stands in for the user choosing 8:30. The
        // field shows it zero-padded as 08:30.
        dialog.updateTime(8, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:30", start.getText().toString());
    }
}
