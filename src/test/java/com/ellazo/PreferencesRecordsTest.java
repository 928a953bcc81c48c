package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.OpenableColumns;
import android.telecom.ConnectionRequest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.PortConnection;
import com.ellazo.manager.PortConnectionService;
import com.ellazo.ui.PortActivityPrefrence;
import com.ellazo.ui.PortActivityRecordPlayer;
import com.ellazo.ui.PortActivityRecords;
import com.ellazo.ui.SettingsFragment;

import androidx.core.content.FileProvider;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.net.FileUtils;
import app.phone.model.PreferenceStore;

/**
 * The settings screen and the recordings screen, opened as the main screen's menu opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRecordsTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the file roots of the first app it served; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A phone with mounted storage, where the user allowed storage for recordings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media engine: every recording lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    // J15: the DTMF method picked in the settings is the one the call screen reads.
    @Test
    public void dtmfTypePickedInSettingsIsWhatTheCallScreenUses() {
        PreferenceFragment settings = settings(openSettings().get());
        tap(settings, "h5h4h");
        ShadowLooper.idleMainLooper();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(1); // SIP INFO
        ShadowLooper.idleMainLooper();

        // As ActivityIncallFragment and PortConnection read it.
        assertEquals(1, PreferenceStore.getInstance().getInt(app, "h5h4h",
                app.getResources().getInteger(R.integer.prefrence_dtmf_type_default)));
    }

    // J15: with the native dialer on, the system's incoming call gets a connection.
    @Test
    public void nativeDialerTurnedOnIsWhatTheConnectionServiceSees() {
        PortConnectionService service = Robolectric.setupService(PortConnectionService.class);
        assertNull(service.onCreateIncomingConnection(null, incomingRequest()));

        tap(settings(openSettings().get()), "ruoewr");

        assertNotNull(service.onCreateIncomingConnection(null, incomingRequest()));
    }

    // A recreated settings screen (turning the phone) shows one settings list, not two.
    @Test
    public void recreatedSettingsScreenHasOneSettingsList() {
        PortActivityPrefrence screen = openSettings().recreate().get();
        int lists = 0;
        for (Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                lists++;
            }
        }
        assertEquals(1, lists);
    }

    // J16: both recordings are listed, newest first.
    @Test
    public void twoRecordingsAreListed() throws Exception {
        recording("older.wav", 1_000_000L);
        recording("newer.mp3", 2_000_000L);
        ListView list = recordList(openRecords());
        assertEquals(Arrays.asList("newer.mp3", "older.wav"), names(list));
    }

    // J16: tapping a recording plays it in the player.
    @Test
    public void tappedRecordingPlaysInThePlayer() throws Exception {
        recording("older.wav", 1_000_000L);
        File newer = recording("newer.mp3", 2_000_000L);
        PortActivityRecords records = openRecords();
        shadowOf(recordList(records)).performItemClick(0);

        Intent play = shadowOf(records).getNextStartedActivity();
        assertEquals(PortActivityRecordPlayer.class.getName(), play.getComponent().getClassName());
        PortActivityRecordPlayer player = Robolectric.buildActivity(PortActivityRecordPlayer.class, play).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(newer.getName(), text(player, R.id.record_player_name));
        assertEquals("00:02 / 00:05", text(player, R.id.record_player_time));
        assertEquals(app.getString(R.string.record_pause), text(player, R.id.record_player_play));
    }

    // J16: a recording selected and deleted leaves the disk and the list.
    @Test
    public void selectedRecordingIsDeleted() throws Exception {
        recording("older.wav", 1_000_000L);
        File newer = recording("newer.mp3", 2_000_000L);
        PortActivityRecords records = openRecords();
        ListView list = recordList(records);
        longPress(list, 0);
        records.findViewById(R.id.bottombar_right).performClick();

        assertFalse(newer.exists());
        assertEquals(Arrays.asList("older.wav"), names(list));
    }

    // J16: one selected recording is shared through the app's FileProvider.
    @Test
    public void selectedRecordingIsSharedThroughTheFileProvider() throws Exception {
        File older = recording("older.wav", 1_000_000L);
        recording("newer.mp3", 2_000_000L);
        PortActivityRecords records = openRecords();
        longPress(recordList(records), 1);
        records.findViewById(R.id.bottombar_left).performClick();

        Intent share = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ellazo.fileprovider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // What the receiving app reads about it.
        try (Cursor shared = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(older.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(older.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    // J16: sharing two at once is refused with the screen's toast.
    @Test
    public void sharingTwoRecordingsShowsTheShareOneToast() throws Exception {
        recording("older.wav", 1_000_000L);
        recording("newer.mp3", 2_000_000L);
        PortActivityRecords records = openRecords();
        ListView list = recordList(records);
        longPress(list, 0);
        shadowOf(list).performItemClick(1);
        records.findViewById(R.id.bottombar_left).performClick();

        assertEquals(app.getString(R.string.share_one), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(records).getNextStartedActivity());
    }

    // Recordings that share their times (restored from a backup, or on a card that keeps times
    // to the second) are all listed: the newest-first order must be a consistent comparison.
    @Test
    public void recordingsWithEqualTimesAreAllListed() throws Exception {
        for (int i = 0; i < 40; i++) {
            recording("call" + i + ".wav", 1_000_000L * (1 + i % 3));
        }
        assertEquals(40, recordList(openRecords()).getAdapter().getCount());
    }

    // J16: rows bound again and again (the list scrolled) leave no recording file open.
    @Test
    public void boundRowsLeaveNoRecordingOpen() throws Exception {
        recording("older.wav", 1_000_000L);
        ListView list = recordList(openRecords());
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 30; i++) {
            list.getAdapter().getView(0, null, list);
        }
        assertTrue(os.getOpenFileDescriptorCount() < open + 10);
    }

    ActivityController<PortActivityPrefrence> openSettings() {
        return Robolectric.buildActivity(PortActivityPrefrence.class,
                new Intent(app, PortActivityPrefrence.class)).setup();
    }

    static PreferenceFragment settings(PortActivityPrefrence screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.conten_fragment);
    }

    PortActivityRecords openRecords() {
        return Robolectric.buildActivity(PortActivityRecords.class,
                new Intent(app, PortActivityRecords.class)).setup().get();
    }

    /** A recording in the record directory, its content its name. */
    File recording(String name, long modified) throws Exception {
        File file = new File(FileUtils.getRecordDir(app), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /** The user taps the setting's row. */
    static void tap(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        fail("no row for " + key);
    }

    static ListView recordList(PortActivityRecords records) {
        return records.findViewById(R.id.recordfiles_listview);
    }

    /** A long press on a row, as the list reports it. */
    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.recordfile_item_name)).getText().toString());
        }
        return names;
    }

    static String text(PortActivityRecordPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static ConnectionRequest incomingRequest() {
        Bundle extras = new Bundle();
        extras.putLong(PortConnection.sessionIdKey, 1);
        extras.putString(PortConnection.displayNameKey, "102");
        return new ConnectionRequest(null, Uri.parse("sip:102@pbx.test"), extras);
    }
}
