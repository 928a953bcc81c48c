package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.net.CallRule;
import app.phone.model.CursorUtils;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager.CallRuleColumns;

/**
 * Adds a dial rule to the account of extra account_id, or edits the rule of extra rule_id. Save
 * writes the callrule row and returns RESULT_OK.
 */
public class PortActivityAddCallRule extends EllaZoBaseActivity implements View.OnClickListener {

    private int accountId = -1;
    private int ruleId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_setting_fragment_account_addcallrule);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.callrule_edit_title);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountId = getIntent().getIntExtra("account_id", -1);
        ruleId = getIntent().getIntExtra("rule_id", -1);
        findViewById(R.id.callrule_edit_save).setOnClickListener(this);

        if (ruleId > 0) {
            Cursor cursor = CursorUtils.query(getContentResolver(),
                    ContentUris.withAppendedId(CallRuleColumns.CONTENT_URI, ruleId), null, null, null, null);
            if (CursorUtils.moveToFirst(cursor)) {
                CallRule rule = CallRule.fromCursor(cursor);
                ((EditText) findViewById(R.id.callrule_edit_name)).setText(rule.getName());
                ((EditText) findViewById(R.id.callrule_edit_matcher)).setText(rule.getPrefix());
                ((EditText) findViewById(R.id.callrule_edit_delprefix)).setText(rule.getDelPrefix());
                ((EditText) findViewById(R.id.callrule_edit_addprefix)).setText(rule.getAddPrefix());
                ((CheckBox) findViewById(R.id.callrule_edit_enabled)).setChecked(rule.isEnabled());
            }
            CursorUtils.close(cursor);
        }
    }

    String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        ContentValues values = new ContentValues();
        values.put("accountid", accountId);
        values.put("rulename", text(R.id.callrule_edit_name));
        values.put("rulematcher", text(R.id.callrule_edit_matcher));
        values.put("delprefix", text(R.id.callrule_edit_delprefix));
        values.put("addprefix", text(R.id.callrule_edit_addprefix));
        values.put("ruleenable", ((CheckBox) findViewById(R.id.callrule_edit_enabled)).isChecked() ? 1 : 0);
        // A new rule gets the highest priority (the table's trigger), so it is tried first.
        if (ruleId > 0) {
            getContentResolver().update(ContentUris.withAppendedId(CallRuleColumns.CONTENT_URI, ruleId), values, null, null);
        } else {
            getContentResolver().insert(CallRuleColumns.CONTENT_URI, values);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
