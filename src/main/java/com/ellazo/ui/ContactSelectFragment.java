/*
 * Turns a tap in the inherited extension list into the picker's result: the tapped row's columns
 * become the result intent, and the host activity finishes with RESULT_OK.
 */
package com.ellazo.ui;

import android.app.Activity;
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
 * The number picker's list: the PBX extensions; the one tapped is returned as number, contactid,
 * contacttype and displayname.
 */
public class ContactSelectFragment extends ExtensionListFragment implements AdapterView.OnItemClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super builds the list first, so the list view exists when the click listener is
        // attached.
        super.onViewCreated(view, savedInstanceState);
        ((ListView) view.findViewById(R.id.extenson_listView)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is a cursor positioned on the tapped row, so the columns read below
        // belong to that extension.
        Cursor row = (Cursor) parent.getItemAtPosition(position);
        Intent data = new Intent();
        data.putExtra("number", row.getString(CursorUtils.getColumnIndex(row, "extnumber")));
        data.putExtra("contactid", row.getString(CursorUtils.getColumnIndex(row, "extensionId")));
        // The type goes as an enum ordinal, so the receiver must map it back with the same enum.
        data.putExtra("contacttype", ContactType.CONTACT_TYPE_EXTENSION.ordinal());
        data.putExtra("displayname", row.getString(CursorUtils.getColumnIndex(row, "extname")));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
