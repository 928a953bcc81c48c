/*
 * Hosts one of three list fragments in its transfer_content container and routes the toolbar
 * search to whichever one is showing. A tab tap replaces the child with a new fragment and records
 * it in current, and the search view forwards each query to current. A row tap reads the
 * ContactInfo tag on the row's number view. It then sets RESULT_OK with that number on the hosting
 * activity and finishes it.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;

import app.item.ContactInfo;

import com.ellazo.R;

/**
 * The transfer target picker: the PBX extensions, the phone's contacts and its starred contacts
 * as tabs. The number of the row tapped in any of them goes back as "number".
 */
public class TransferNumberFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * The child last passed to show, which receives search queries. After a recreation show is
     * skipped, so this stays null until a tab is tapped, and queries return false meanwhile.
     */
    BaseFragment current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_transfer_number, container, false);
        initTitleBar(root, getString(R.string.refer_title), true);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.menu_transfer);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_transfer_search).getActionView()).setOnQueryTextListener(this);
        root.findViewById(R.id.transfer_tab_extensions).setOnClickListener(this);
        root.findViewById(R.id.transfer_tab_contacts).setOnClickListener(this);
        root.findViewById(R.id.transfer_tab_starred).setOnClickListener(this);
        // On recreation the child fragment manager restores the previous child itself, so the
        // extensions list is added only on a fresh start.
        if (savedInstanceState == null) {
            show(new ExtensionListFragment());
        }
        return root;
    }

    void show(BaseFragment fragment) {
        current = fragment;
        // replace removes the child already in the container, so one list shows at a time. The
        // commit runs later on the main thread, so the new child is not attached yet when show
        // returns.
        getChildFragmentManager().beginTransaction().replace(R.id.transfer_content, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.transfer_tab_extensions) {
            show(new ExtensionListFragment());
        } else if (id == R.id.transfer_tab_contacts) {
            show(new ContactsFragment());
        } else if (id == R.id.transfer_tab_starred) {
            show(new StarredContactsFragment());
        }
    }

    /**
     * Each list's rows carry their ContactInfo on the number view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View numberView = view.findViewById(R.id.friend_item_textView_number);
        // Rows without a number view, or whose tag is not a ContactInfo, are ignored and the
        // picker stays open.
        if (numberView != null && numberView.getTag() instanceof ContactInfo) {
            Activity host = getActivity();
            host.setResult(Activity.RESULT_OK, new Intent().putExtra("number", ((ContactInfo) numberView.getTag()).number));
            host.finish();
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // With no child yet, the query is reported as not handled.
        return current != null && current.onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return current != null && current.onQueryTextSubmit(query);
    }
}
