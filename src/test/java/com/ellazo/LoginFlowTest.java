/*
 * Drives the app through Robolectric the way a user would: typing into the login form, running the
 * services the app started, and then checking what the SIP SDK, AccountManager and the started
 * activities show. The SDK from SipSdkFactory and the AccountManager instance are singletons, so
 * setUp puts both back to an unregistered state before each test. tearDown waits for AsyncTask's
 * pool to go quiet. Most tests enter through typeAndLogin or nextStart. Robolectric only records
 * service starts, so runServices must follow any step that starts one. await pumps the main looper
 * while background account loads finish.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.ui.PortActivityStatus;
import com.ellazo.view.DropDownListTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Start, log in, saved accounts, main screen and log out, as a user goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * The Robolectric application; nextStart casts it to PortApplication, so it must be that
     * class.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before every test, so each test runs with microphone permission held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both singletons keep their state between tests in one run. Status 0 is the unregistered
        // code; the tests look for 1 after a login and 0 after a log out.
        SipSdkFactory.getSdk().unInitialize();
        AccountManager.getInstance().updateStatus(0, 0, null, false);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The account list loads on AsyncTask's threads: none may run on into the next test.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Bounded at 100 rounds of 20 ms, so about 2 s. After that it returns without failing,
        // even if a thread is still active.
        for (int i = 0; i < 100 && loads.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Runs the services the app started, as Android would.
     */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        Intent intent;
        // Each call pops one recorded start. A service run here that starts another service has
        // that start picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name its component explicitly, because getComponent() is
            // dereferenced to find the class to build.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, the same as the first start of a fresh service.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        // Runs work the services posted to the main thread, such as opening the next screen,
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until condition holds: the account list loads on a background thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of one looper idle plus a 20 ms sleep, so about 2 s. The final
        // assertion fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    Activity typeAndLogin(String user, String password, String domain) throws Exception {
        // Remember me is ticked unless a test asks otherwise.
        return typeAndLogin(user, password, domain, true);
    }

    Activity typeAndLogin(String user, String password, String domain, boolean remember) throws Exception {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable.
        Activity login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
        ((DropDownListTextView) login.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.activity_login_pwd)).setText(password);
        ((EditText) login.findViewById(R.id.activity_login_domain)).setText(domain);
        ((CheckBox) login.findViewById(R.id.activity_login_rememberme)).setChecked(remember);
        // The click only records a service start; runServices then runs it, so registration has
        // happened by the time this returns.
        login.findViewById(R.id.activity_login_login).performClick();
        runServices();
        return login;
    }

    @Test
    public void loginSavesTheAccountRegistersAndOpensTheMainScreen() throws Exception {
        // The domain field carries a port: "pbx.test:5080" should be stored as domain "pbx.test"
        // and port 5080.
        Activity login = typeAndLogin("101", "secret", "pbx.test:5080");

        Account saved = AccountManager.getDefaultAccount(app);
        assertEquals("pbx.test", saved.getDomain());
        assertEquals(5080, saved.getPort());
        assertEquals("secret", saved.getPassword());
        assertEquals("101", SipSdkFactory.getSdk().getUserName());
        assertTrue(SipSdkFactory.getSdk().isRegistered());
        assertEquals(1, AccountManager.getInstance().getStatusCode());
        // The login screen opens the main screen and finishes itself, so Back does not return to
        // the form.
        assertEquals(PortActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        // An empty password must stop the login: the test expects the input tips alert, with no
        // service start and no new screen.
        Activity login = typeAndLogin("101", "", "pbx.test");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_input_tips), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSavedAccountIsListedPickedAndDeleted() throws Exception {
        typeAndLogin("101", "secret", "pbx.test");
        // Only the registration status is reset. The account saved by the login above stays stored
        // and is what the list should offer.
        AccountManager.getInstance().updateStatus(0, 0, null, false);

        Activity login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DropDownListTextView user = login.findViewById(R.id.activity_login_username);
        EditText password = login.findViewById(R.id.activity_login_pwd);
        // The user is typing in the name field when the list drops down.
        shadowOf(login).setCurrentFocus(user);
        // With the name field emptied, the list is expected to hold exactly the one account saved
        // above; it fills in asynchronously, hence the await.
        user.setText("");
        ListAdapter accounts = user.getAdapter();
        await(() -> accounts.getCount() == 1);

        // A fresh row is built with no parent. Clicking it must fill both the name and the
        // password from the saved account.
        View row = accounts.getView(0, null, null);
        row.performClick();
        assertEquals("101", user.getText().toString());
        assertEquals("secret", password.getText().toString());

        // The row's delete button removes the account. The list reloads in the background, so the
        // test waits for the count to drop to 0.
        row.findViewById(R.id.activity_login_item_user_del).performClick();
        await(() -> accounts.getCount() == 0);
    }

    /** A prefix set on the name field is drawn in the room it makes in front of the name. */
    @Test
    public void aPrefixOfTheNameFieldIsDrawn() {
        Activity login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
        DropDownListTextView user = login.findViewById(R.id.activity_login_username);
        // The prefix is set first and the name after, so the draw below has both to paint.
        user.setPreSuffix("sip:", true);
        user.setText("101");
        // The canvas is backed by a 400×100 bitmap. Robolectric's shadow canvas records each
        // drawText call, and the loop below searches those records.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        user.draw(canvas);
        boolean drawn = false;
        // Any recorded text event equal to "sip:" passes; the order of the draws does not matter.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn |= "sip:".equals(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertTrue(drawn);
    }

    /**
     * The app starts anew from the launcher, after the last login.
     */
    Activity nextStart() throws Exception {
        // Only in-memory state is reset, while stored preferences and accounts stay, as when the
        // process is killed and relaunched.
        AccountManager.getInstance().updateStatus(0, 0, null, false);
        SipSdkFactory.getSdk().unInitialize();
        ((PortApplication) app).initialized = false;
        // Drains every activity start recorded so far, so that the next read sees only what the
        // new launch opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The screens the last run opened are behind us.
        }

        Activity splash = Robolectric.buildActivity(PortActivityLogo.class).setup().get();
        // Advances the main looper's clock by 3 s, which runs work the splash screen posted with a
        // delay, including its start of the next screen.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent the splash screen started is handed to the login activity, so any extras it
        // set reach the login screen.
        Activity login = Robolectric.buildActivity(PortActivityLogin.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the register service if the login screen started one on its own, which is the
        // auto-login that the test below checks for.
        runServices();
        return login;
    }

    @Test
    public void rememberMeDecidesThePasswordAndTheAutoLoginOfTheNextStart() throws Exception {
        // Without remember me, the next start must show an empty password, stay unregistered and
        // open no main screen.
        typeAndLogin("101", "secret", "pbx.test", false);
        Activity login = nextStart();
        assertEquals("", ((EditText) login.findViewById(R.id.activity_login_pwd)).getText().toString());
        assertFalse(SipSdkFactory.getSdk().isRegistered());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With remember me, the next start refills the password, registers by itself and opens the
        // main screen.
        typeAndLogin("101", "secret", "pbx.test", true);
        login = nextStart();
        assertEquals("secret", ((EditText) login.findViewById(R.id.activity_login_pwd)).getText().toString());
        assertTrue(SipSdkFactory.getSdk().isRegistered());
        assertEquals(PortActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherUserOnTheFormStartsFromItsOwnAccount() throws Exception {
        // A different saved account, with its own port 5090 and forwarding to 217, is stored
        // before another user logs in from the form.
        Account shown = new Account();
        shown.setUsername("163");
        shown.setPassword("secret163");
        shown.setDomain("pbx.test:5090");
        shown.setForwardMode(1);
        shown.setForwardTo("217");
        shown.setActive(true);
        AccountManager.saveAccount(app, shown);

        // With no port in the domain, 220 should get port 5060 and no forwarding from 163, while
        // 163's stored entry keeps 5090 and 217.
        typeAndLogin("220", "secret220", "pbx.test");

        assertEquals("220", SipSdkFactory.getSdk().getUserName());
        assertEquals(5060, SipSdkFactory.getSdk().getSipServerPort());
        assertNull(SipSdkFactory.getSdk().getForwardTo());
        Account stored = AccountManager.findAccount(app, "163", "pbx.test");
        assertEquals(5090, stored.getPort());
        assertEquals("217", stored.getForwardTo());
        assertEquals(5060, AccountManager.findAccount(app, "220", "pbx.test").getPort());
    }

    @Test
    public void mainScreenTakesACallNumberAndItsMenuOpensTheStatusScreen() throws Exception {
        typeAndLogin("101", "secret", "pbx.test");
        // A CALL intent with data "sip:102" should put just "102" in the dial pad.
        Intent call = new Intent("com.ellazo.action.CALL", Uri.parse("sip:102"), app, PortActivityMain.class);
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class, call).setup().get();

        assertEquals("102", ((EditText) main.findViewById(R.id.dialpad_phonenumber)).getText().toString());
        // The RoboMenuItem only carries the id; it goes straight to the handler, with no menu
        // inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_status));
        assertEquals(PortActivityStatus.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutUnregistersAndReturnsToTheLoginScreen() throws Exception {
        typeAndLogin("101", "secret", "pbx.test");
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        // Idling after the tab click lets the account page finish appearing before its unregister
        // button is looked up.
        main.findViewById(R.id.main_tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();
        // The unregister click also only records a service start, so the service is run here
        // before the checks.
        runServices();

        assertFalse(SipSdkFactory.getSdk().isRegistered());
        assertEquals(0, AccountManager.getInstance().getStatusCode());
        // The default passed is true, so a false result shows the log out actually wrote false
        // under that key.
        assertFalse(PreferenceStore.getInstance().getBoolean(app, "32498hffd", true));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityLogin.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP is asserted so that the screens above the login screen are dropped from the
        // back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }
}
