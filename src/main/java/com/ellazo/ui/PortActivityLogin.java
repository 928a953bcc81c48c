/*
 * Runs the SIP account login screen. It fills a username, password and domain form from the
 * default stored account and offers stored accounts in a drop-down fed by a CursorLoader. Login
 * sends a register action to PortSipService; the outcome comes back through the AccountManager
 * observable, where update() moves to the UI thread and refreshLoginState() shows progress,
 * reports an error or opens PortActivityMain. Accounts can also come from the advanced settings
 * screen or a scanned QR code, either as inline JSON or as a URL whose downloaded config is
 * deserialized. The unregistering flag, set when the user abandons a login, makes a later
 * logged-in state send unregister instead of opening the main screen.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.StartupHelper;
import com.ellazo.view.DropDownListTextView;

import app.phone.model.ContactsLoaderHelper;
import app.phone.model.CursorUtils;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;
import app.list.LoginAccountAdapter;
import app.scan.ScannerIntentBuilder;
import app.phone.model.DialogUtils;
import app.net.ApiUrls;
import app.net.HttpManager;

import java.util.Observable;
import java.util.Observer;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own observer, its own click, check and focus listener, its own loader
 * callbacks, its own filter provider and its own dialog cancel listener, so every handler shares
 * currentAccount and the same views.
 */
public class PortActivityLogin extends Activity implements Observer,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        FilterQueryProvider,
        DialogInterface.OnCancelListener,
        View.OnFocusChangeListener
{
    DropDownListTextView usernameView;
    EditText passwordView;
    EditText domainView;
    CheckBox rememberCheckBox;
    ImageView qrScannerButton;

    /**
     * The account that the form edits and that login() registers; it stays null until onCreate
     * finds a default account or a handler creates one.
     */
    Account currentAccount;
    ProgressBar loadingBar;
    /**
     * Read from a stored preference in onCreate and set to false by the Login button; when true,
     * progress shows only the inline loading bar and checkAndLogin may log in without a tap.
     */
    boolean autoLogin;

    private LoginAccountAdapter userAdapter = null;
    /**
     * The loader id that onLoadFinished matches for the stored-account drop-down.
     */
    final int userLoaderId = 900;
    LoaderManager loaderManager; //global LoaderManager for this activity


    /**
     * Non-null only while a manual login shows a dialog; dismissProgress sets it back to null, and
     * onBackPressed checks it to decide whether back cancels a login.
     */
    ProgressDialog progressDialog;
    TextWatcher usernameWatcher;
    TextWatcher passwordWatcher;
    TextWatcher domainWatcher;
    /**
     * Set when the user backs out of or cancels a login, and cleared at the start of login();
     * while it is set, launchMainOrUnregister unregisters instead of opening the main screen.
     */
    boolean unregistering = false;

    /**
     * Shows a field's clear button only while that field has text; the anchor row's id picks which
     * button.
     */
    class ClearButtonWatcher implements TextWatcher {
        final View anchorView;
        ClearButtonWatcher(View anchor) {
            this.anchorView = anchor;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            ImageView buttonView = (ImageView)findViewById(R.id.activity_login_delusername);
            switch (anchorView.getId()) {
                case R.id.activity_login_username_rl:
                    buttonView = (ImageView)findViewById(R.id.activity_login_delusername);
                    // Any edit of the username also blanks the password; fillFormFromAccount
                    // detaches this watcher first, so filling the form does not wipe the password
                    // it has just set.
                    passwordView.setText("");
                    break;
                case R.id.activity_login_pwd_rl:
                    buttonView = (ImageView)findViewById(R.id.activity_login_delpwd);
                    break;
                case R.id.rl_domain:
                    buttonView = (ImageView)findViewById(R.id.activity_login_deldomain);
                    break;
                default:break;
            }
            // Any text shows the button; empty text hides it with INVISIBLE, which keeps its
            // layout space.
            if(s.toString().length()>0) {
                buttonView.setVisibility(View.VISIBLE);
            } else {
                buttonView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Request codes that onActivityResult tells apart; permissionRequestCode is also handed to
     * PortActivityPermission in onResume.
     */
    final int permissionRequestCode = 51;
    final int advanceRequestCode = 8500;
    final int defaultRequestCode = 1332;

    /**
     * Called from onCreate's posted runnable. Without permissions it shows the form and stops. If
     * already logged in, it opens the main screen. Otherwise it fills the form from the default
     * account and logs in only when that account is valid and remembered and autoLogin is on; in
     * every other case with an account it reveals the form that onCreate hid.
     */
    public void checkAndLogin()
    {
        if (!PermissionUtils.checkPermissions(this)) {
            findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
            return;
        }

        AccountManager am = AccountManager.getInstance();
        currentAccount = AccountManager.getDefaultAccount(this);
        int state = am.getStatusCode();
        if (state == 1) { // logged in
            if (launchMainOrUnregister()) finish();
        } else {
            if (currentAccount==null) {
                currentAccount = new Account();
                fillFormFromAccount(currentAccount, true);
            } else {
                fillFormFromAccount(currentAccount, true);
                if (currentAccount.isValid() && currentAccount.isRemember() && autoLogin) {
                    login();
                } else {
                    findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only the stored-account loader is handled; swapping gives the new cursor to the drop-down
     * adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case userLoaderId:
                userAdapter.swapCursor(data);
                break;
        }
    }

    /**
     * Entry point for the button, the QR paths and checkAndLogin. If permissions still have to be
     * requested it returns, and the grant result only raises toasts, so the user must start login
     * again. An invalid or null account gets an alert instead.
     */
    protected void login() {

        unregistering = false;

        if(!PermissionUtils.requestPermissionsIfNeeded(this, PermissionUtils.REQUIRED_PERMISSIONS)) {
            return;
        }

        if (currentAccount!=null && currentAccount.isValid()) {
            AccountManager am = AccountManager.getInstance();
            // 1: logged in, 2: login in progress, 0: not logged in
            switch (am.getStatusCode()) {
                case 1:
                    dismissProgress();
                    if (launchMainOrUnregister()) {
                        finish();
                    }
                    break;
                case 2:
                    setLoadingState(autoLogin);
                    break;
                case 0:
                    // Before registering, the account is marked active and saved: a stored row
                    // with the same name and domain lends its id and is updated, otherwise a new
                    // row is saved.
                    currentAccount.setActive(true);

                    Cursor c = getContentResolver().query(
                            DatabaseManager.AccountColumns.CONTENT_URI,
                            new String[]{"_id"},
                            "name =? AND domain =?",
                            new String[]{currentAccount.getUsername(), currentAccount.getDomain()},
                            null,
                            null);
                    if (CursorUtils.hasRows(c)) {
                        final int colAccountId = CursorUtils.getColumnIndex(c, "_id");
                        currentAccount.setId(c.getInt(colAccountId));
                        AccountManager.updateAccount(this, currentAccount, false);
                    } else {
                        AccountManager.saveAccount(this, currentAccount);
                    }
                    CursorUtils.closeQuietly(c);
                    // Registration runs in the service; nothing here waits for it, and the result
                    // later reaches refreshLoginState through update().
                    Intent intent = new Intent(this, PortSipService.class);
                    intent.setAction("com.ellazo.action.REGIEST");
                    PortSipService.startServiceCompat(this, intent);
                    break;
            }
        } else { //the current user is not valid
            DialogUtils.showAlert(this, android.R.string.dialog_alert_title,R.string.login_input_tips);
        }
    }

    /**
     * Runs on the UI thread from update(). In the not-logged-in state a non-empty status message
     * is toasted, the progress UI is removed and the form is shown again so the user can retry.
     */
    void refreshLoginState()
    {
        AccountManager am = AccountManager.getInstance();
        switch (am.getStatusCode()) {
            case 1:
                dismissProgress();
                if (launchMainOrUnregister()) {
                    finish();
                }
                break;
            case 2:
                setLoadingState(autoLogin);
                break;
            case 0:
                String errorMsg = am.getStatusMessage();
                if (!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                dismissProgress();
                findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case permissionRequestCode:
                if(reqCode == permissionRequestCode && resultCode==1) {
                    // The permission screen's result code 1 closes the login screen as well.
                    this.finish();
                }
                break;
            case advanceRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // The advanced screen returns the edited account under the same "User" extra
                    // that onClick sends.
                    currentAccount = (Account) data.getSerializableExtra("User");
                    // A port is shown only when it is positive, differs from 5060 and no outbound
                    // proxy is set. For example, domain pbx.example with port 5080 gives
                    // "pbx.example:5080", while port 5060 or 0 gives just "pbx.example".
                    if(currentAccount.getPort()!=5060
                            && currentAccount.getPort()>0
                            && TextUtils.isEmpty(currentAccount.getOutboundProxy())) {
                        domainView.setText(currentAccount.getDomain()+":"+currentAccount.getPort());
                    } else {
                        domainView.setText(currentAccount.getDomain());
                    }
                }
                break;
            case ScannerIntentBuilder.REQUEST_CODE: // result of the QR scanner
                if (resultCode == RESULT_OK) {
                    final String contents = ScannerIntentBuilder.parseActivityResult(reqCode, resultCode, data).getContents();
                    try {
                        // The scanned text must be JSON; when the version key is missing or not an
                        // int, scheme stays 0.
                        JSONObject json = new JSONObject(contents);
                        int scheme = 0;
                        try {
                            scheme = json.getInt(AccountManager.versionKey);
                        } catch (JSONException e) {}
                        // Schemes 0 and 1 carry the account inside the JSON. Scheme 2 carries a
                        // URL whose download is deserialized into an account. Any higher scheme
                        // does nothing.
                        if(scheme<2) {
                            Account a = Account.parseAccount(json, scheme);
                            applyScannedAccount(a);
                        } else if (scheme == 2) {
                            String fileUrl = json.getString(AccountManager.uriKey);
                            ApiUrls.getConfigFile(fileUrl, new HttpManager.ResultListener() {
                                @Override
                                public void onSuccess(HttpManager.RequestInfo info, Request request, int statusCode, Headers headers, String body) {
                                    Account account = Account.deserialize(body);
                                    // Both callbacks post through runOnUiThread, so the form and
                                    // toast updates run on the UI thread whatever thread
                                    // HttpManager calls back on.
                                    PortActivityLogin.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyScannedAccount(account);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(HttpManager.RequestInfo info, Request request, final String error) {
                                    PortActivityLogin.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PortActivityLogin.this, getString(R.string.qr_fail_dl) +error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(HttpManager.RequestInfo info, String file, long total, long position) {

                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Text that is not JSON, or a scheme-2 code without the uri key, ends
                        // here.
                        Toast.makeText(PortActivityLogin.this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * A null account, from a failed parse or deserialize, only raises a toast. Otherwise the
     * account is saved as active, shown in the form and logged in at once; login() then matches
     * its row by name and domain again.
     */
    private void applyScannedAccount(Account a) {
        if (a==null) {
            Toast.makeText(PortActivityLogin.this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
        } else {
            a.setActive(true);
            this.currentAccount = a;
            fillFormFromAccount(a, true);
            AccountManager.saveAccount(PortActivityLogin.this, a);
            login();
        }
    }

    @Override
    public void onBackPressed() {
        PortApplication.getInstance().log("PortActivityLogin","onBackPressed ");
        // While a login is visibly under way (a dialog or the loading bar), back cancels it: the
        // progress UI is hidden, unregistering is set and an unregister action goes to the
        // service. Only when nothing is in progress does back stop the service and leave.
        if (progressDialog!=null || loadingBar.getVisibility()==View.VISIBLE) {
            if (progressDialog!=null)
                progressDialog.cancel();
            loadingBar.setVisibility(View.GONE);
            unregistering = true;
            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("com.ellazo.action.UNREGIEST");
            PortSipService.startServiceCompat(this, intent);
        } else {
            stopService(new Intent(this, PortSipService.class));
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling the dialog does the same as back during a login, so a registration that still
        // succeeds later takes the unregister path in launchMainOrUnregister.
        unregistering = true;
        Intent intent = new Intent(this, PortSipService.class);
        intent.setAction("com.ellazo.action.UNREGIEST");
        PortSipService.startServiceCompat(this, intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId()==R.id.activity_login_rememberme) {
            if(currentAccount!=null) {
                // The remember flag only changes the in-memory account; it reaches storage when
                // that account is next saved or updated.
                currentAccount.setRemember(isChecked);
                currentAccount.isValid();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_login_qrscanner:
                startQrScanner();
                break;
            case R.id.activity_login_delusername:
                usernameView.setTextRemovePreSuffix("");
                usernameView.requestFocus();
                break;
            case R.id.activity_login_delpwd:
                passwordView.setText("");
                passwordView.requestFocus();
                break;
            case R.id.activity_login_deldomain:
                domainView.setText("");
                domainView.requestFocus();
                break;
            case R.id.activity_login_login:
                domainView.clearFocus();
                autoLogin = false;
                // Another user or domain than the shown account's starts from that user's stored
                // row, or from a new account, so the shown account's row stays as it was.
                Account typed = new Account();
                fillAccountFromForm(typed);
                if(currentAccount==null || !TextUtils.equals(typed.getUsername(), currentAccount.getUsername())
                        || !TextUtils.equals(typed.getDomain(), currentAccount.getDomain())) {
                    Account stored = AccountManager.findAccount(this, typed.getUsername(), typed.getDomain());
                    currentAccount = stored != null ? stored : new Account();
                }
                // The form then overwrites the chosen account's username, password, domain and
                // remember flag.
                fillAccountFromForm(currentAccount);
                login();
                break;
            case R.id.activity_login_advance: {
                domainView.clearFocus();
                Intent intent = new Intent(this, PortActivityAdvance.class);
                if(currentAccount==null) {
                    currentAccount = new Account();
                }
                // The advanced screen starts from the form's current values; its edits come back
                // under advanceRequestCode.
                fillAccountFromForm(currentAccount);
                intent.putExtra("User", currentAccount);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, advanceRequestCode);
                break;
            }
            case R.id.activity_login_username:
                usernameView.showDropDown();
                break;
            case R.id.activity_login_item_user_del: {
                Account delUser = (Account)view.getTag();

                if((currentAccount!=null)&&(currentAccount.getId()==delUser.getId()))
                {
                    fillFormFromAccount(null, false);
                }
                // The row is only marked, and it drops out of the list because onCreateLoader
                // selects removed<>1.
                AccountManager.markRemoved(this, delUser);
                String filterStr = usernameView.getEditableText().toString();

                // The loader restarts with the current text as a LIKE filter, so "al" becomes
                // "%al%"; with empty text it restarts unfiltered.
                Bundle bundle = null;
                if(!TextUtils.isEmpty(filterStr)) {
                    bundle = new Bundle();
                    bundle.putString("filter", "%" + filterStr + "%");
                }
                ContactsLoaderHelper.restartLoader(this, loaderManager, userLoaderId, bundle, this);
                break;
            }
            case R.id.activity_login_item_user: {
                // Each list row keeps its Account as the tag of its delete button. The picked
                // account becomes active, is updated in storage, hides the keyboard and fills the
                // form.
                View tag = view.findViewById(R.id.activity_login_item_user_del);
                currentAccount = (Account) tag.getTag();
                currentAccount.setActive(true);
                AccountManager.updateAccount(this, currentAccount, false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                fillFormFromAccount(currentAccount, true);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Copies the form into the account, with the remember box. The username includes the view's
     * pre/suffix. A fixed username/password pair also forces a fixed domain.
     */
    private void fillAccountFromForm(Account a) {
        if (a!=null) {
            a.setUsername(usernameView.getTextWithPreSuffix());
            a.setPassword(passwordView.getText().toString());
            a.setDomain(domainView.getText().toString());
            a.setRemember(rememberCheckBox.isChecked());
            if (a.getUsername().equalsIgnoreCase("demo_user")) {
                if (a.getPassword().equalsIgnoreCase("DEMO_PASSWORD")) {
                    a.setDomain("uc.voip.example");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here: initViews must run before fillFormFromAccount, which uses the views
        // and watchers. The observer is registered before any login starts, so no state change is
        // missed.
        loaderManager = this.getLoaderManager();
        autoLogin = PreferenceStore.getInstance().getBoolean(PortActivityLogin.this, "32498hffd", false);
        setContentView(R.layout.activity_login_scanner);
        initViews();

        currentAccount = AccountManager.getDefaultAccount(this);
        fillFormFromAccount(currentAccount, true);
        ContactsLoaderHelper.initLoader(this, loaderManager, userLoaderId, null, this);

        // Registered once here and removed in onDestroy.
        AccountManager.getInstance().addObserver(this);
        StartupHelper.prepare();
        if (autoLogin && currentAccount !=null) {
            if (StartupHelper.canAutoLogin(this, PreferenceStore.getInstance())) {
                // For auto-login the form is hidden and checkAndLogin is posted, so it runs only
                // after onCreate has returned.
                findViewById(R.id.login_input_dlg).setVisibility(View.INVISIBLE);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndLogin();
                    }
                });
            }
        }
    }

    private void initViews() {
        usernameView = (DropDownListTextView) findViewById(R.id.activity_login_username);
        usernameView.setOnClickListener(this);
        usernameView.setPreSuffix("", true);
        usernameView.setDropDownAnchor(R.id.activity_login_username_rl);
        passwordView = (EditText) findViewById(R.id.activity_login_pwd);
        domainView = (EditText)findViewById(R.id.activity_login_domain);
        rememberCheckBox = (CheckBox) findViewById(R.id.activity_login_rememberme);
        rememberCheckBox.setOnCheckedChangeListener(this);

        ImageView delUsername = (ImageView)findViewById(R.id.activity_login_delusername);
        ImageView delPassword= (ImageView)findViewById(R.id.activity_login_delpwd);
        ImageView delDomain= (ImageView)findViewById(R.id.activity_login_deldomain);

        delUsername.setOnClickListener(this);
        delPassword.setOnClickListener(this);
        delDomain.setOnClickListener(this);
        domainView.setOnFocusChangeListener(this);

        findViewById(R.id.rl_domain).setVisibility(View.VISIBLE);

        // The adapter's filter provider is this activity, so typing goes through runQuery and
        // restarts the loader instead of querying directly.
        userAdapter = new LoginAccountAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, this, this);
        userAdapter.setFilterQueryProvider(this);

        qrScannerButton = (ImageView) findViewById(R.id.activity_login_qrscanner);
        qrScannerButton.setOnClickListener(this);

        usernameView.setAdapter(userAdapter);
        findViewById(R.id.activity_login_login).setOnClickListener(this);
        findViewById(R.id.activity_login_advance).setOnClickListener(this);
        // The watchers are created here but attached only by fillFormFromAccount, which onCreate
        // calls right after initViews.
        usernameWatcher = new ClearButtonWatcher(findViewById(R.id.activity_login_username_rl));
        passwordWatcher = new ClearButtonWatcher(findViewById(R.id.activity_login_pwd_rl));
        domainWatcher = new ClearButtonWatcher(findViewById(R.id.rl_domain));

        // Same listener already set above; setting it again just replaces it with itself.
        domainView.setOnFocusChangeListener(this);

        loadingBar = (ProgressBar)findViewById(R.id.loading_process_dialog);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.activity_login_domain:
                // When the domain loses focus, a new Account is built from the form but keeps
                // currentAccount's username. It replaces currentAccount when there is none or when
                // compareTo returns zero or less. The replacement carries only domain, password
                // and username, so the id and remember flag of the old object are not copied.
                if(!hasFocus) {
                    Account account = new Account();
                    account.setDomain(domainView.getText().toString());
                    account.setPassword(passwordView.getText().toString());
                    account.setUsername(usernameView.getText().toString());
                    if(currentAccount!=null) {
                        account.setUsername(currentAccount.getUsername());
                    }
                    if(currentAccount==null || currentAccount.compareTo(account)<=0) {
                        currentAccount = account;
                    }
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without args the query returns all rows whose removed differs from 1. A filter bundle
        // adds a bound LIKE on name, for example "%bo%".
        String selection = "removed<>1";
        String username = null;
        String[] selectionArgs = null;
        if(args!=null) {
            selection += " AND name like ? ";
            username = args.getString("filter");
            selectionArgs = new String[1];
            selectionArgs[0] = username;
        }
        return new CursorLoader(
                this,
                DatabaseManager.AccountColumns.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);
    }

    /**
     * The scan result arrives in onActivityResult under ScannerIntentBuilder.REQUEST_CODE.
     */
    private void startQrScanner() {
        new ScannerIntentBuilder(PortActivityLogin.this)
                .setBeepEnabled(false)
                .setCaptureActivity(ActivityQRScanner.class)
                .start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        PortApplication.getInstance().log("PortActivityLogin","onDestroy ");
        // Removing the observer stops AccountManager notifications from reaching this activity
        // after it is destroyed.
        AccountManager.getInstance().deleteObserver(this);
    }

    /**
     * Works with or without a dialog, and it always hides the inline loading bar as well.
     */
    private void dismissProgress() {
        if (progressDialog!=null)
            progressDialog.dismiss();
        progressDialog = null;
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true only when it opened the main screen, and callers finish this activity only
     * then. A call intent is passed on as the app's call action with its data, and any extras are
     * copied over.
     */
    private boolean launchMainOrUnregister() {
        if (unregistering) {
            Intent unregService = new Intent(this, PortSipService.class);
            unregService.setAction("com.ellazo.action.UNREGIEST");
            PortSipService.startServiceCompat(this, unregService);
        } else {
            Intent intent = getIntent();
            Intent i = new Intent(this, PortActivityMain.class);
            if (intent!=null) {
                if (Intent.ACTION_CALL.equals(intent.getAction())) {
                    i.setAction("com.ellazo.action.CALL");
                    i.setData(intent.getData());
                }
            }
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                i.putExtras(extras);
            }
            startActivity(i);
            // Logged in: the next start logs in by itself, until log out clears this.
            PreferenceStore.getInstance().putBoolean(this, "32498hffd", true);
        }
        return !unregistering;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list no longer holds a cursor the loader has released.
        userAdapter.swapCursor(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets launchMainOrUnregister forward the newest call intent
        // and extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // Each denied permission gets a toast of its name followed by "failed"; login is not
        // retried.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, permissions[i] + "failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked on every resume; a result code of 1 from that screen finishes
        // this one in onActivityResult.
        PortActivityPermission.requestIfMissing(PortActivityLogin.this, permissionRequestCode);
    }

    private void fillFormFromAccount(final Account account, boolean delLoader)
    {
        // The watchers are detached while the fields are filled, so ClearButtonWatcher does not
        // blank the password as the username is set. With a null account the fields stay as they
        // are.
        usernameView.removeTextChangedListener(usernameWatcher);
        passwordView.removeTextChangedListener(passwordWatcher);
        domainView.removeTextChangedListener(domainWatcher);
        if (account!=null)
        {
            String nameStr = account.getUsername();
            // The username is replaced only when it differs from the current text, and the cursor
            // is then placed at its end.
            if (nameStr!=null && !usernameView.getTextWithPreSuffix().toString().equals(nameStr)) {
                usernameView.setTextRemovePreSuffix(nameStr);
                usernameView.setSelection(usernameView.getText().length());
            }

            String pwdStr = account.getPassword();
            // The password is shown only for remembered accounts; otherwise the field is blanked.
            if(pwdStr!=null && account.isRemember()){
                passwordView.setText(pwdStr);
            } else {
                passwordView.setText("");
            }
            if(account.getPort()!=5060
                    && account.getPort()>0
                    && TextUtils.isEmpty(account.getOutboundProxy())) {
                domainView.setText(account.getDomain()+":"+account.getPort());
            } else {
                domainView.setText(account.getDomain());
            }
            rememberCheckBox.setChecked(account.isRemember());
        }

        // When delLoader is true, any open account drop-down is closed.
        if(delLoader) {
            usernameView.dismissDropDown();
        }
        usernameView.addTextChangedListener(usernameWatcher);
        passwordView.addTextChangedListener(passwordWatcher);
        domainView.addTextChangedListener(domainWatcher);
    }

    private void setLoadingState(boolean isAutoLogin)
    {

        // Auto-login shows only the inline bar and drops any dialog. A manual login creates a
        // cancelable dialog once and reuses it while it is non-null; cancelling it goes to
        // onCancel.
        if(isAutoLogin) {

            loadingBar.setVisibility(View.VISIBLE);
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } else {
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(this, 0);
                progressDialog.setOnCancelListener(this);
            }

            if(!progressDialog.isShowing())
            {
                progressDialog.setMessage(getString(R.string.login_login_tips));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.show();
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // AccountManager may notify from any thread, so the refresh is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLoginState();
            }
        });
    }

    @Override
    public Cursor runQuery(CharSequence charSequence) {
        Bundle bundle = new Bundle();
        bundle.putString("filter", "%"+ charSequence + "%");
        ContactsLoaderHelper.restartLoader(this, loaderManager, userLoaderId, bundle, this);
        return null;
    }
}
