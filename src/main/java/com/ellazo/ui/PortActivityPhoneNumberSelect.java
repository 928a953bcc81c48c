package com.ellazo.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

import com.ellazo.R;

/**
 * The dial pad's number picker: the PBX extensions (ExtensionListFragment); the one tapped is
 * returned as number, contactid, contacttype and displayname.
 */
public class PortActivityPhoneNumberSelect extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, new ExtensionListFragment()).commit();
    }

    /**
     * The fragment's list exists by now.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((ListView) findViewById(R.id.extenson_listView)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor row = (Cursor) parent.getItemAtPosition(position);
        Intent data = new Intent();
        data.putExtra("number", row.getString(CursorUtils.getColumnIndex(row, "extnumber")));
        data.putExtra("contactid", row.getString(CursorUtils.getColumnIndex(row, "extensionId")));
        data.putExtra("contacttype", ContactType.CONTACT_TYPE_EXTENSION.ordinal());
        data.putExtra("displayname", row.getString(CursorUtils.getColumnIndex(row, "extname")));
        setResult(RESULT_OK, data);
        finish();
    }
}
