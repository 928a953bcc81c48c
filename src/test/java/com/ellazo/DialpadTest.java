/*
 * Tests the main screen's dial pad, voicemail key, number picker and account page against the SIP
 * SDK and the CallManager singleton. setUp stores the StandIns account with voicemail number 8000.
 * Each test logs in through PortSipService, either via loggedIn or directly, then drives views in
 * the fragment held by main_fragment_container. The main looper is advanced by hand, and await
 * polls for work that finishes off the main thread. tearDown stops calls, sends the unregister
 * action and clears the server property, so the next test starts logged out.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.phone.model.SipSdkFactory;

import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.ui.PortActivityContactSelect;
import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The dial pad (J8), voicemail (J9), number picker (J10) and account settings page (J11) on the
 * main screen, with extension 101 logged in through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    /**
     * Set as standin.pbx.server by the settings test, after which the account page offers the DND
     * switch.
     */
    static final String PBX12 = "PortSIP PBX - Call Manager 12.6.3";

    Application app;
    PortSipService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Account account = StandIns.account();
        // Tests that press the voicemail key expect this number unless the settings page changes
        // it.
        account.setVoicemailNumber("8000");
        AccountManager.saveAccount(app, account);
    }

    @After
    public void tearDown() {
        CallManager.getInstance().stopAll();
        // Unregister action with flags 0 and start id 2.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.UNREGIEST")).create().startCommand(0, 2);
        // Cleared so that a server set by one test does not reach the next.
        System.clearProperty("standin.pbx.server");
    }

    /** Logs in as the login screen does, through the service, and opens the main screen. */
    PortActivityMain loggedIn() {
        service = Robolectric.buildService(PortSipService.class,
            new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1).get();
        // idle runs the registration's posted work, so the status code is settled before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AccountManager.getInstance().getStatusCode());
        return Robolectric.buildActivity(PortActivityMain.class).setup().get();
    }

    static View shown(Activity main) {
        // The view is looked up afresh each time, because switching tabs puts another fragment
        // into the container.
        return main.getFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
    }

    static EditText input(Activity main) {
        return shown(main).findViewById(R.id.dialpad_phonenumber);
    }

    /** Taps the keys of number, then the button; a second later, as the dial pad takes one tap a second. */
    static void dial(Activity main, String number, int button) {
        int[] keys = {R.id.activity_main_fragment_dial_0, R.id.activity_main_fragment_dial_1,
            R.id.activity_main_fragment_dial_2, R.id.activity_main_fragment_dial_3, R.id.activity_main_fragment_dial_4,
            R.id.activity_main_fragment_dial_5, R.id.activity_main_fragment_dial_6, R.id.activity_main_fragment_dial_7,
            R.id.activity_main_fragment_dial_8, R.id.activity_main_fragment_dial_9};
        for (char c : number.toCharArray()) {
            shown(main).findViewById(keys[c - '0']).performClick();
        }
        // The button is pressed straight after the digits, and the one-second wait comes
        // afterwards, so a following dial in the same test is not refused.
        shown(main).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The stack's session of the newest call. */
    static PortSipSdk.Session lastCall() {
        // Connection ids are keyed by call id. The greatest key is taken as the newest call, and
        // its connection id finds the SDK session.
        int newest = Collections.max(CallManager.getInstance().getConnectionIds().keySet());
        return SipSdkFactory.getSdk().getSession(CallManager.getInstance().getConnectionId(newest));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs the main looper up to 200 times with 50 ms sleeps, about 10 s in all. The final
        // check fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text the voicemail badge draws, or null when the key shows no badge. */
    static String badge(Activity main) {
        Drawable shown = ((ImageView) shown(main).findViewById(R.id.activity_main_fragment_dial_vm)).getDrawable();
        // A plain drawable, or a layer drawable with fewer than two layers, carries no badge.
        if (!(shown instanceof LayerDrawable) || ((LayerDrawable) shown).getNumberOfLayers() < 2) {
            return null;
        }
        LayerDrawable icon = (LayerDrawable) shown;
        String[] drawn = new String[1];
        // Layer 1 is drawn onto a Canvas whose drawText only records its text, so the badge's
        // number is read without any pixels. If that layer draws no text, drawn[0] stays null and
        // trim throws.
        icon.getDrawable(1).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        });
        return drawn[0].trim();
    }

    @Test
    public void typedNumberIsCalledAtTheAccountDomainAsAudioOrVideo() {
        PortActivityMain main = loggedIn();
        dial(main, "102", R.id.activity_main_fragment_dial_audio_ll);
        assertEquals("102@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());
        assertFalse(lastCall().video);
        // Looking up history by local party 101 finds 102, the party the call went to.
        assertEquals("102@pbx.test", CallManager.findLastCallByParty(app, "101@pbx.test").getRemoteUri());
        // The input is cleared once a call starts.
        assertEquals("", input(main).getText().toString());

        dial(main, "103", R.id.activity_main_fragment_dial_video);
        assertEquals("103@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());
        assertTrue(lastCall().video);

        // Nothing typed: the last number comes back, nothing is dialled.
        int calls = CallManager.getInstance().getCallCount();
        dial(main, "", R.id.activity_main_fragment_dial_audio_ll);
        assertEquals("103", input(main).getText().toString());
        assertEquals(calls, CallManager.getInstance().getCallCount());

        // Two calls are up, the most there may be: a third number is not dialled.
        input(main).setText("");
        dial(main, "104", R.id.activity_main_fragment_dial_audio_ll);
        // The last called uri is still 103's, so 104 was never dialled.
        assertEquals("103@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());

        // The registration is lost.
        service.onRegistrationFailed("Request Timeout", 408, null);
        // With registration failed, pressing dial shows the please-login toast instead of calling.
        dial(main, "", R.id.activity_main_fragment_dial_audio_ll);
        assertEquals(app.getString(R.string.please_login_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voicemailKeyDialsTheVoicemailNumberAndTheBadgeShowsTheWaitingCount() throws Exception {
        PortActivityMain main = loggedIn();
        // The waiting report reaches the badge only after asynchronous work, so await polls until
        // the badge draws 3.
        service.onVoicemailWaiting("101@pbx.test", 0, 0, 3, 1);
        await(() -> "3".equals(badge(main)));

        dial(main, "", R.id.activity_main_fragment_dial_vm_ll);
        assertEquals("8000@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());
        // Dialling voicemail removes the badge.
        await(() -> badge(main) == null);
    }

    @Test
    public void extensionPickedInThePickerLandsInTheDialPad() throws Exception {
        try (StandIns standIns = StandIns.start(app)) {
            PortActivityMain main = loggedIn();
            // Extensions for pbx.test are stored after login. The test waits until all 120 are
            // there before opening the picker.
            await(() -> MessageDatabase.countExtensions(app, "pbx.test", "") == 120);
            shown(main).findViewById(R.id.dialpad_selectnumber).performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PortActivityContactSelect.class.getName(), request.intent.getComponent().getClassName());

            PortActivityContactSelect picker = Robolectric.buildActivity(PortActivityContactSelect.class,
                request.intent).setup().get();
            ListView list = picker.findViewById(R.id.extenson_listView);
            // The picker fills its adapter later as well, and it lists 119 entries.
            await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 119);
            int last = list.getAdapter().getCount() - 1;
            // performItemClick needs the row's view, position and id; the last row is the one
            // picked.
            list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getItemIdAtPosition(last));
            assertTrue(picker.isFinishing());

            // The shadows record the picker's result without delivering it, so receiveResult hands
            // it to the main screen, which then shows 220.
            shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals("220", input(main).getText().toString());
        }
    }

    @Test
    public void dndAndVoicemailSetOnTheSettingsPageShowOnTheDialPad() throws Exception {
        // On a PBX 12 the page offers the DND switch.
        System.setProperty("standin.pbx.server", PBX12);
        PortActivityMain main = loggedIn();
        // The account tab swaps the container's fragment, so later lookups through shown find the
        // account page.
        main.findViewById(R.id.main_tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dnd = shown(main).findViewById(R.id.fragment_account_nodistrub_switch);
        // The stack hears of each switch at once, with no new registration.
        dnd.performClick();
        assertTrue(SipSdkFactory.getSdk().isDoNotDisturb());
        dnd.performClick();
        assertFalse(SipSdkFactory.getSdk().isDoNotDisturb());
        // A third press leaves DND on for the dial-pad check.
        dnd.performClick();
        EditText voicemail = shown(main).findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        voicemail.requestFocus();
        voicemail.setText("8001");
        // Returning to the dial pad swaps the fragment back.
        main.findViewById(R.id.main_tab_dialpad).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = shown(main).findViewById(R.id.toolBar);
        // One mark of each kind: DND and forward.
        assertEquals(2, toolbar.getMenu().size());
        assertTrue(toolbar.getMenu().findItem(R.id.status_no_disturb).isVisible());
        // The voicemail key now dials 8001, the number typed on the settings page.
        dial(main, "", R.id.activity_main_fragment_dial_vm_ll);
        assertEquals("8001@pbx.test", SipSdkFactory.getSdk().getLastCalledUri());
    }

    @Test
    public void aCallRequestFillsTheInputOnlyOnce() {
        // Not loggedIn: the main screen is built below with a call intent instead of a plain one.
        service = Robolectric.buildService(PortSipService.class,
            new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PortActivityMain> screen = Robolectric.buildActivity(PortActivityMain.class,
            new Intent("com.ellazo.action.CALL", Uri.parse("sip:104"))).setup();
        assertEquals("104", input(screen.get()).getText().toString());
        input(screen.get()).setText("1");
        // Pausing and resuming runs the resume path again. The input keeps the typed 1 instead of
        // being refilled with 104 from the intent.
        screen.pause().resume();
        assertEquals("1", input(screen.get()).getText().toString());
    }
}
