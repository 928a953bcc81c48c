package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.ellazo.R;
import com.ellazo.manager.Account;

import app.net.StringUtils;

/**
 * Advanced settings of the account the login screen passes under "User": the registration fields
 * the login form has no field for, STUN among them. Save returns the edited account under the same
 * key with RESULT_OK; back returns nothing and the login form keeps its account.
 */
public class PortActivityAdvance extends Activity implements View.OnClickListener {

    Account account;

    Spinner transportView;
    EditText portView;
    EditText proxyView;
    EditText displayNameView;
    EditText authNameView;
    CompoundButton stunView;
    EditText stunServerView;
    EditText stunPortView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        transportView = (Spinner) findViewById(R.id.activity_advance_transport);
        portView = (EditText) findViewById(R.id.activity_advance_port);
        proxyView = (EditText) findViewById(R.id.activity_advance_proxy);
        displayNameView = (EditText) findViewById(R.id.activity_advance_display_name);
        authNameView = (EditText) findViewById(R.id.activity_advance_auth_name);
        stunView = (CompoundButton) findViewById(R.id.activity_advance_stun);
        stunServerView = (EditText) findViewById(R.id.activity_advance_stun_server);
        stunPortView = (EditText) findViewById(R.id.activity_advance_stun_port);
        findViewById(R.id.activity_advance_save).setOnClickListener(this);

        account = (Account) getIntent().getSerializableExtra("User");
        transportView.setSelection(account.getTransportType());
        portView.setText(String.valueOf(account.getPort()));
        proxyView.setText(account.getOutboundProxy());
        displayNameView.setText(account.getDisplayName());
        authNameView.setText(account.getAuthName());
        stunView.setChecked(account.isStunEnabled());
        stunServerView.setText(account.getStunServer());
        stunPortView.setText(account.getStunPort() > 0 ? String.valueOf(account.getStunPort()) : "");
    }

    /**
     * The display and authorization names default to the user name; they are stored only when
     * edited, so an untouched one keeps following the user name.
     */
    @Override
    public void onClick(View view) {
        account.setTransportType(transportView.getSelectedItemPosition());
        account.setPort(StringUtils.parseInt(portView.getText().toString(), account.getPort()));
        account.setOutboundProxy(proxyView.getText().toString().trim());
        String displayName = displayNameView.getText().toString().trim();
        if (!displayName.equals(account.getDisplayName())) {
            account.setDisplayName(displayName);
        }
        String authName = authNameView.getText().toString().trim();
        if (!authName.equals(account.getAuthName())) {
            account.setAuthName(authName);
        }
        account.setStunEnabled(stunView.isChecked());
        account.setStunServer(stunServerView.getText().toString().trim());
        account.setStunPort(StringUtils.parseInt(stunPortView.getText().toString(), account.getStunPort()));
        setResult(RESULT_OK, new Intent().putExtra("User", account));
        finish();
    }
}
