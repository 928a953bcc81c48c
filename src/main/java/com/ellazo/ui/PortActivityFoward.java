/*
 * Edits call forwarding for the default account: a radio group picks the mode, one editor holds
 * the forward target and another the no-answer time. Each change is written to the account's row
 * in the account provider and then pushed to sipCallManager by applyForwardState. Radio changes
 * save at once, while the editors save only when they lose focus, so the back key and the
 * toolbar's home button clear focus on both editors before leaving, which flushes pending edits.
 * Every handler fetches the default account again and does nothing when there is none.
 */
package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.net.CharBlockFilter;
import app.net.StringUtils;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager.AccountColumns;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.CursorEndEditTextView;

public class PortActivityFoward extends EllaZoBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {

    private int accountId = -1;

    RadioGroup forwardGroup = null;

    // Forward modes: 0 = close, 1 = busy, 2 = no answer, 3 = all
    private void applyForwardState(Account a) {
        // Modes 3, 1 and 2 all need a non-empty target; 3 passes false and the others true to
        // enableCallForward. An empty target disables forwarding instead.
        int mode = a.getForwardMode();
        String to = a.getForwardTo();
        int forwardTime = a.getForwardTime();

        switch (mode) {
            case 3:
                if (TextUtils.isEmpty(to)) {
                    sipCallManager.disableCallForward();
                } else {
                    sipCallManager.enableCallForward(false, to);
                }
                break;
            case 1:
                if (TextUtils.isEmpty(to)) {
                    sipCallManager.disableCallForward();
                } else {
                    sipCallManager.enableCallForward(true, to);
                }
                break;
            case 2:
                // The stack forwards only always or when busy, so no-answer forwards when busy, as
                // mode 1 does; the stored time is kept for the screen but not applied.
                if (TextUtils.isEmpty(to)) {
                    sipCallManager.disableCallForward();
                } else {
                    sipCallManager.enableCallForward(true, to);
                }
                break;

            case 0:
                // Mode 0 turns forwarding off whatever target is stored.
                sipCallManager.disableCallForward();
                break;
            // Unknown modes leave the call manager as it is.
            default:
                break;
        }

    }

    @Override
	public void onBackPressed() {
        // Clearing focus makes onFocusChange run for each editor, saving its text and applying the
        // state before the activity closes.
        View editor = findViewById(R.id.fragment_setting_account_forward_editor);
        editor.clearFocus();
        editor = findViewById(R.id.fragment_setting_account_redirect_editor);
        editor.clearFocus();
		super.onBackPressed();
	}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fetched fresh on each change, so the mode compared below is the stored one.
        Account account = AccountManager.getDefaultAccount(PortActivityFoward.this);
        if (account == null) {
            return;
        }

        // An unknown checked id falls through with mode 0, the close mode.
        int mode = 0;

        Uri uri = ContentUris.withAppendedId(AccountColumns.CONTENT_URI, account.getId());
        switch (checkedId) {
            case R.id.fragment_account_foward_all:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 3;
                break;
            case R.id.fragment_account_foward_noanswer:
                // Only no-answer shows the time row, and focus moves into the time editor so the
                // value can be typed at once.
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_setting_account_redirect_editor).requestFocus();
                mode = 2;
                break;
            case R.id.fragment_account_foward_busy:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 1;
                break;
            case R.id.fragment_account_foward_close:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 0;
                break;
            default:
                break;
        }

        // Nothing is written or applied when the mode is unchanged.
        if (account.getForwardMode() != mode) {
            ContentValues values = new ContentValues();
            values.put("fowardmode", mode);
            PortActivityFoward.this.getContentResolver().update(uri, values, null, null);
            account.setForwardMode(mode);
            applyForwardState(account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_setting_fragment_account_foward);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitle(R.string.title_forward);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setTitleMarginStart(0);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The listener is set before the stored mode is checked below, so that check can call
        // onCheckedChanged, which writes nothing because the mode already matches.
        forwardGroup = (RadioGroup) findViewById(R.id.fragment_account_foward);
        forwardGroup.setOnCheckedChangeListener(this);

        CursorEndEditTextView forwardToEditor = (CursorEndEditTextView) findViewById(R.id.fragment_setting_account_forward_editor);
        forwardToEditor.setOnFocusChangeListener(this);

        CursorEndEditTextView forwardTimeEditor = (CursorEndEditTextView) findViewById(R.id.fragment_setting_account_redirect_editor);
        forwardTimeEditor.setOnFocusChangeListener(this);

        Account account = AccountManager.getDefaultAccount(this);
        if (account != null) {
        	// Stored modes outside 0 to 3 check no button.
        	switch (account.getForwardMode()) {
	            case 3:
	                forwardGroup.check(R.id.fragment_account_foward_all);
	                break;
	            case 1:
	                forwardGroup.check(R.id.fragment_account_foward_busy);
	                break;
	            case 2:
	                forwardGroup.check(R.id.fragment_account_foward_noanswer);
	                break;
	
	            case 0:
	                forwardGroup.check(R.id.fragment_account_foward_close);
	                break;
        	}
	
	        // The redirect editor holds the no-answer time, not an address.
	        forwardTimeEditor.setTextCursorEnd("" + account.getForwardTime());
	        // A null target is shown as an empty string.
	        String to = account.getForwardTo();
	        if(TextUtils.isEmpty(to)){
	        	to = "";
	        }
	        forwardToEditor.setTextCursorEnd(to);
	        forwardToEditor.setFilters(new InputFilter[] { new CharBlockFilter("\r\n") });
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Account account = AccountManager.getDefaultAccount(PortActivityFoward.this);
        if (account == null) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(AccountColumns.CONTENT_URI, account.getId());
        ContentValues values = null;

        switch (view.getId()) {
            case R.id.fragment_setting_account_redirect_editor:
                // Saved only when focus leaves the editor; gaining focus does nothing.
                if (!hasFocus) {
                    String text = ((EditText) view).getText().toString();
                    // The text is parsed with the default no-answer time resource as the second
                    // argument, then raised to the minimum resource with a toast: with a minimum
                    // of 5, typing 2 stores 5 while the editor still shows 2.
                    int minTime = PortActivityFoward.this.getResources().getInteger(R.integer.forward_time_noanswer_min);
                    int forwardTime = StringUtils.parseInt(text,
                            PortActivityFoward.this.getResources().getInteger(R.integer.forward_time_noanswer_default));

                    if (forwardTime < minTime) {
                        Toast.makeText(PortActivityFoward.this, R.string.hint_min_sencod, Toast.LENGTH_SHORT).show();
                        forwardTime = minTime;
                    }

                    // The provider is updated only when the time changed, but applyForwardState
                    // runs either way, so leaving the editor sends the current mode to the call
                    // manager again.
                    if (forwardTime != account.getForwardTime()) {
                        account.setForwardTime(forwardTime);
                        values = new ContentValues();
                        values.put("fowardtime", forwardTime);
                        PortActivityFoward.this.getContentResolver().update(uri, values, null, null);
                    }
                    applyForwardState(account);
                }
                break;
            case R.id.fragment_setting_account_forward_editor:
                if (!hasFocus) {
                    String text = ((EditText) view).getText().toString();
                    // The target is stored as typed, including empty, and an empty target makes
                    // modes 1, 2 and 3 disable forwarding.
                    if(!text.equals(account.getForwardTo())){
	                    account.setForwardTo(text);
	                    values = new ContentValues();
	                    values.put("fowardto", text);
	                    PortActivityFoward.this.getContentResolver().update(uri, values, null, null);
                    }
                    // Applied even when the text is unchanged, as with the time editor.
                    applyForwardState(account);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home clears focus as onBackPressed does so pending edits are saved, then
                // finishes; returning true skips the base handler for every item.
                View editor = findViewById(R.id.fragment_setting_account_forward_editor);
                editor.clearFocus();
                editor = findViewById(R.id.fragment_setting_account_redirect_editor);
                editor.clearFocus();
                finish();
                break;

        }
        return true;
    }
}
