/*
 * Drives the call-forwarding and dial-rule screens end to end under Robolectric. Each test logs
 * extension 101 in through PortSipService, shows the account tab of PortActivityMain, taps a
 * settings row and builds the activity that tap started. The helpers follow that path:
 * settingsPage registers and shows the tab, open follows a row to its screen, type edits a field
 * the way a user leaves it, and addRule, drag and names work the rule list. Results are checked on
 * the SDK that SipSdkFactory returns, on the saved account, and on the call-rule content provider.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.phone.model.SipSdkFactory;

import com.ellazo.database.DatabaseManager;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityAddCallRule;
import com.ellazo.ui.PortActivityCallRules;
import com.ellazo.ui.PortActivityFoward;
import com.ellazo.ui.PortActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Call forwarding (J12) and dial rules (J13), opened from the account settings page with
 * extension 101 logged in through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardRulesTest {

    /**
     * The Robolectric application, used for the permission grant, the saved account, string
     * lookups and the content resolver.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens or any call is dialled in these tests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Saved before any test registers; the later findAccount(app, "101", "pbx.test") reads
        // this same account back.
        AccountManager.saveAccount(app, StandIns.account());
    }

    @After
    public void tearDown() {
        // Ends any call left by a test, such as the one the dial-pad check places, before the
        // service is told to unregister.
        CallManager.getInstance().stopAll();
        // A new service gets the UNREGIEST action; startCommand takes flags 0 and start id 2.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.UNREGIEST")).create().startCommand(0, 2);
    }

    /** Logs in as the login screen does, through the service, and opens the settings page. */
    PortActivityMain settingsPage() {
        // The REGIEST action goes to a new service with flags 0 and start id 1, as the login
        // screen's own start does.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1);
        // Runs the main looper so work the registration posted has finished before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The test stops here unless AccountManager reports status code 1 once registration has
        // run.
        assertEquals(1, AccountManager.getInstance().getStatusCode());
        // setup() runs create, start and resume, so the tabs and their fragment container exist
        // before the click.
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.main_tab_account).performClick();
        // Idling commits the fragment change, and shown() depends on that when it looks up the
        // settings rows.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static View shown(Activity main) {
        // Returns the view of whichever fragment fills the container now; it changes with the tab,
        // so callers look it up again each time.
        return main.getFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
    }

    /** Taps a row of the settings page and opens the screen it starts. */
    static <T extends Activity> T open(PortActivityMain main, int row, Class<T> type) {
        // The click only records the started intent on the shadow; nothing is launched by itself.
        shown(main).findViewById(row).performClick();
        // Takes the next recorded intent off the queue, so each open() call uses up exactly one
        // started activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with the same intent, so any extras the settings page put on it
        // reach the screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types text into a field and leaves it. */
    static void type(Activity screen, int field, String text) {
        EditText editor = screen.findViewById(field);
        // Focus is taken before the edit and cleared after it, so a screen that acts when a field
        // is left sees the new text. The checks right after typing depend on this.
        editor.requestFocus();
        editor.setText(text);
        editor.clearFocus();
    }

    @Test
    public void forwardingAllToANumberReachesTheStackAndShowsOnReopen() {
        PortActivityMain main = settingsPage();
        PortActivityFoward forward = open(main, R.id.activity_main_fragment_setting_account_forward, PortActivityFoward.class);
        // The mode is picked before the number is typed, so the number is applied as forward-all,
        // not busy-only.
        forward.findViewById(R.id.fragment_account_foward_all).performClick();
        type(forward, R.id.fragment_setting_account_forward_editor, "205");
        assertEquals("205", SipSdkFactory.getSdk().getForwardTo());
        assertFalse(SipSdkFactory.getSdk().isForwardBusyOnly());
        forward.onBackPressed();

        // main is still on the account tab, so the same row opens a fresh forwarding screen that
        // must show the saved choice.
        PortActivityFoward again = open(main, R.id.activity_main_fragment_setting_account_forward, PortActivityFoward.class);
        assertTrue(((RadioButton) again.findViewById(R.id.fragment_account_foward_all)).isChecked());
        assertEquals("205", ((EditText) again.findViewById(R.id.fragment_setting_account_forward_editor)).getText().toString());
        // Clearing the number removes forwarding on the stack: getForwardTo becomes null.
        type(again, R.id.fragment_setting_account_forward_editor, "");
        assertNull(SipSdkFactory.getSdk().getForwardTo());
        type(again, R.id.fragment_setting_account_forward_editor, "206");
        assertEquals("206", SipSdkFactory.getSdk().getForwardTo());
        // Picking close turns forwarding off even though the number 206 is still in the field.
        again.findViewById(R.id.fragment_account_foward_close).performClick();
        assertNull(SipSdkFactory.getSdk().getForwardTo());
    }

    @Test
    public void closedForwardingStaysOffAfterLoggingInAgain() {
        PortActivityFoward forward = open(settingsPage(), R.id.activity_main_fragment_setting_account_forward,
            PortActivityFoward.class);
        forward.findViewById(R.id.fragment_account_foward_all).performClick();
        type(forward, R.id.fragment_setting_account_forward_editor, "205");
        forward.findViewById(R.id.fragment_account_foward_close).performClick();

        // Registers again with start id 3, so any saved forwarding is applied anew; a closed
        // setting must leave getForwardTo null.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SipSdkFactory.getSdk().getForwardTo());
    }

    // The stack forwards only always or when busy: no-answer forwards when busy, also after logging in again.
    @Test
    public void noAnswerForwardingReachesTheStackAndStaysOnAfterLoggingInAgain() {
        PortActivityFoward forward = open(settingsPage(), R.id.activity_main_fragment_setting_account_forward,
            PortActivityFoward.class);
        forward.findViewById(R.id.fragment_account_foward_noanswer).performClick();
        type(forward, R.id.fragment_setting_account_forward_editor, "207");
        assertEquals("207", SipSdkFactory.getSdk().getForwardTo());
        assertTrue(SipSdkFactory.getSdk().isForwardBusyOnly());

        // Re-registering must apply the saved no-answer setting again, still as busy-only
        // forwarding to 207.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("207", SipSdkFactory.getSdk().getForwardTo());
        assertTrue(SipSdkFactory.getSdk().isForwardBusyOnly());
    }

    @Test
    public void noAnswerTimeUnderTheMinimumIsStoredAsTheMinimum() {
        PortActivityFoward forward = open(settingsPage(), R.id.activity_main_fragment_setting_account_forward,
            PortActivityFoward.class);
        forward.findViewById(R.id.fragment_account_foward_noanswer).performClick();
        // 3 is below the minimum: the screen shows the hint_min_sencod toast and the account keeps
        // 5 instead of 3.
        type(forward, R.id.fragment_setting_account_redirect_editor, "3");
        assertEquals(app.getString(R.string.hint_min_sencod), ShadowToast.getTextOfLatestToast());
        assertEquals(5, AccountManager.findAccount(app, "101", "pbx.test").getForwardTime());
    }

    /** Adds a rule through the rules screen's Add and the rule screen. */
    static void addRule(PortActivityCallRules rules, String name, String matcher, String delete, String add) {
        // The Add item starts the rule screen for a result. That request is read back to build the
        // screen with its intent.
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult request = shadowOf(rules).getNextStartedActivityForResult();
        PortActivityAddCallRule edit = Robolectric.buildActivity(PortActivityAddCallRule.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.callrule_edit_name)).setText(name);
        ((EditText) edit.findViewById(R.id.callrule_edit_matcher)).setText(matcher);
        ((EditText) edit.findViewById(R.id.callrule_edit_delprefix)).setText(delete);
        ((EditText) edit.findViewById(R.id.callrule_edit_addprefix)).setText(add);
        edit.findViewById(R.id.callrule_edit_save).performClick();
        // Robolectric does not hand results back by itself, so the saved result is passed to the
        // rules screen by hand. The idle lets its list refresh.
        shadowOf(rules).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView ruleList(Activity rules) {
        return rules.findViewById(R.id.lv_fragment_callrules);
    }

    /**
     * Reads the names from the row views that are laid out, not from the adapter, joined with
     * spaces and trimmed: rows Mobile then Outside give "Mobile Outside".
     */
    static String names(Activity rules) {
        ListView list = ruleList(rules);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.callrule_item_name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    /** Drags row from by its handle onto row to, with a finger on the screen. */
    static void drag(Activity rules, int from, int to) {
        // Ends with ACTION_UP, as when the finger is lifted.
        drag(rules, from, to, MotionEvent.ACTION_UP);
    }

    /** The same drag, ended by lifting the finger (ACTION_UP) or by the system (ACTION_CANCEL). */
    static void drag(Activity rules, int from, int to, int last) {
        ListView list = ruleList(rules);
        // The drag starts on the row's handle view, not on the row itself.
        View mover = list.getChildAt(from).findViewById(R.id.callrule_item_mover);
        View target = list.getChildAt(to);
        int[] start = new int[2];
        int[] end = new int[2];
        mover.getLocationOnScreen(start);
        target.getLocationOnScreen(end);
        // x stays at the handle's centre through the whole gesture; only y moves, from the
        // handle's centre to the centre of the target row.
        float x = start[0] + mover.getWidth() / 2f;
        float y = start[1] + mover.getHeight() / 2f;
        float endY = end[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = rules.getWindow().getDecorView();
        // Down, then a move 50 ms later, then the closing event at 100 ms. All three go to the
        // decor view, so the window routes them as real touches.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, endY, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, last, x, endY, 0));
        // Runs whatever the list posted when the drag ended, such as the reorder and its save.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ruleAddedOnTheRulesScreenIsAppliedMovedAndDeleted() {
        PortActivityMain main = settingsPage();
        PortActivityCallRules rules = open(main, R.id.activity_main_fragment_setting_account_callrule_rl, PortActivityCallRules.class);
        // Outside matches numbers starting with 0, deletes "0" and adds "9"; Mobile matches "07"
        // and changes nothing.
        addRule(rules, "Outside", "0", "0", "9");
        addRule(rules, "Mobile", "07", "", "");
        // The newest rule is tried first.
        assertEquals("Mobile Outside", names(rules));

        // A number starting with 0 loses it and gets 9.
        main.findViewById(R.id.main_tab_dialpad).performClick();
        // Advances the clock one second so the dial pad's delayed work runs before its keys are
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int key : new int[]{R.id.activity_main_fragment_dial_0, R.id.activity_main_fragment_dial_1,
            R.id.activity_main_fragment_dial_2, R.id.activity_main_fragment_dial_3}) {
            // Enters 0123. It does not start with 07, so Mobile does not apply and Outside does.
            shown(main).findViewById(key).performClick();
        }
        shown(main).findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        // Traced: 0123 loses its leading 0 to give 123, gets 9 in front to give 9123, and the
        // account domain is added.
        assertEquals("9123@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());

        // Row 1 (Outside) dropped on row 0 puts it first.
        drag(rules, 1, 0);
        assertEquals("Outside Mobile", names(rules));
        main.findViewById(R.id.main_tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the screen again from settings reads the order from storage, so the drag must
        // have been saved.
        PortActivityCallRules reopened = open(main, R.id.activity_main_fragment_setting_account_callrule_rl, PortActivityCallRules.class);
        assertEquals("Outside Mobile", names(reopened));

        // Row 1 is now Mobile; its delete button removes it.
        ruleList(reopened).getChildAt(1).findViewById(R.id.callrule_item_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Outside", names(reopened));
        // The provider query confirms the row was removed from storage, not only from the list.
        try (Cursor stored = app.getContentResolver().query(DatabaseManager.CallRuleColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, stored.getCount());
        }
    }

    @Test
    public void aRuleMovedTwiceKeepsItsLastPlace() {
        PortActivityCallRules rules = open(settingsPage(), R.id.activity_main_fragment_setting_account_callrule_rl,
            PortActivityCallRules.class);
        addRule(rules, "Outside", "0", "0", "9");
        addRule(rules, "Mobile", "07", "", "");
        // The first drag gives Outside Mobile; the second moves Mobile back on top, so both moves
        // must be saved.
        drag(rules, 1, 0);
        drag(rules, 1, 0);
        assertEquals("Mobile Outside", names(rules));

        // Built from the rules screen's own intent, so the list comes only from what was stored.
        PortActivityCallRules reopened = Robolectric.buildActivity(PortActivityCallRules.class, rules.getIntent()).setup().get();
        assertEquals("Mobile Outside", names(reopened));
    }

    // A drag the system cancels (the window lost focus) ends like a lifted finger: every row shows
    // and the order shown is the one kept.
    @Test
    public void aCancelledDragEndsTheDrag() {
        PortActivityCallRules rules = open(settingsPage(), R.id.activity_main_fragment_setting_account_callrule_rl,
            PortActivityCallRules.class);
        addRule(rules, "Outside", "0", "0", "9");
        addRule(rules, "Mobile", "07", "", "");
        drag(rules, 1, 0, MotionEvent.ACTION_CANCEL);
        ListView list = ruleList(rules);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
        }
        // The cancelled drag still moved Outside to the top.
        assertEquals("Outside Mobile", names(rules));
        // A fresh screen must show the same order, so the cancel also saved it.
        PortActivityCallRules reopened = Robolectric.buildActivity(PortActivityCallRules.class, rules.getIntent()).setup().get();
        assertEquals("Outside Mobile", names(reopened));
    }

    @Test
    public void aRowOpensItsOwnRuleForEditing() {
        PortActivityCallRules rules = open(settingsPage(), R.id.activity_main_fragment_setting_account_callrule_rl,
            PortActivityCallRules.class);
        addRule(rules, "Outside", "0", "0", "9");
        ListView list = ruleList(rules);
        // The click passes the row view, position 0 and the adapter's id for that position, as a
        // real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The rule screen is started for a result, and its intent must name the tapped rule, whose
        // name then fills the form.
        Intent intent = shadowOf(rules).getNextStartedActivityForResult().intent;
        PortActivityAddCallRule edit = Robolectric.buildActivity(PortActivityAddCallRule.class, intent).setup().get();
        assertEquals("Outside", ((EditText) edit.findViewById(R.id.callrule_edit_name)).getText().toString());
    }
}
