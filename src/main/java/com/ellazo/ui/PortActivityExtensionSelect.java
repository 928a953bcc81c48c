/*
 * Hosts an extension-picking screen on the same layout as the contact picker: onCreate adds a new
 * ExtensionSelectFragment to its conten_fragment container in one committed transaction.
 */
package com.ellazo.ui;

import android.os.Bundle;

import com.ellazo.R;

public class PortActivityExtensionSelect extends EllaZoBaseActivity {

    ExtensionSelectFragment extensionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);

        showExtensionFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void showExtensionFragment() {
        extensionFragment = new ExtensionSelectFragment();
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, extensionFragment).show(extensionFragment).commit();
    }
}
