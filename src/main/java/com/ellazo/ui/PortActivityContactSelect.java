/*
 * Hosts a contact-picking screen: onCreate sets the activity_contact_select layout, then adds a
 * new ContactSelectFragment to the conten_fragment container in one committed transaction.
 */
package com.ellazo.ui;

import android.os.Bundle;

import com.ellazo.R;

public class PortActivityContactSelect extends EllaZoBaseActivity{

    ContactSelectFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);

        showContactFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void showContactFragment(){
        contactFragment = new ContactSelectFragment();
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, contactFragment).show(contactFragment).commit();
    }
}
