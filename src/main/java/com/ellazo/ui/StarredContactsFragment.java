/*
 * Lists starred device contacts that have a phone number and a non-empty display name, loading
 * them through a CursorLoader into a ContactCursorAdapter. onViewCreated builds the list and shows
 * the search item on the parent fragment's toolbar. onActivityCreated either starts the loader
 * when READ_CONTACTS is granted, or adds a header whose click requests the permission under code
 * 106. onRequestPermissionsResult answers that code by removing the header and restarting the
 * loader. onQueryTextChange reloads with a name filter, and a TransferNumberFragment parent
 * receives the item clicks.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.list.ContactCursorAdapter;
import app.list.ContactsProjection;
import app.net.StringUtils;
import app.phone.model.ContactsLoaderHelper;
import app.phone.model.PermissionUtils;

import com.ellazo.R;
import com.ellazo.view.ContactSideBar;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class StarredContactsFragment extends BaseFragment implements
        View.OnClickListener, ContactSideBar.OnLetterTouchListener, LoaderManager.LoaderCallbacks<Cursor>, Observer {
    /**
     * Starts with no cursor; results arrive through onLoadFinished, and onLoaderReset swaps the
     * cursor back to null.
     */
    ContactCursorAdapter adapter;
    private ListView listView;

    /**
     * The only loader id this fragment creates or accepts results for.
     */
    final int loaderId = 2101;
    private View headerView;

    /**
     * Holds the latest search text; the loader itself gets the text through the bundle under
     * queryKey.
     */
    private String query = "";

    final String queryKey = "Constrain";

    private void initListView(View root) {
        listView = (ListView) root.findViewById(R.id.extenson_listView);
        // FLAG_REGISTER_CONTENT_OBSERVER lets the adapter follow provider changes while a cursor
        // is attached.
        adapter = new ContactCursorAdapter(getContext(), null,  CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(adapter);
    }

    @Override
    public void onLetterSelected(String letter) {

    }

    @Override
    public void onSideBarRelease() {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == loaderId) {
            // A cursor that arrives after the permission was revoked is dropped, and the adapter
            // keeps its previous data.
            if (!PermissionUtils.isGranted(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
                return;
            }
            // Any permission header is removed before data is shown, so it never sits above a
            // loaded list.
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                headerView = null;
            }
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public boolean onFragmentPop(FragmentManager manager,
                                 Map<Integer, Fragment> fragments, Bundle data) {
        // Multi-select mode consumes the pop: true is returned and the map is left untouched.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            return true;
        }
        if (removeOnPop) {
            fragments.remove(fragmentId);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionUtils.isGranted(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            ContactsLoaderHelper.initLoader(activity, loaderManager,
                    loaderId, null, this);
            // Clears a header from an earlier denied state once access is granted.
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                headerView = null;
            }
        } else {
            // Without contacts permission, show a header that asks for it
            headerView = getActivity().getLayoutInflater().inflate(
                    R.layout.activity_contacts_header, null);
            headerView
                    .setOnClickListener((StarredContactsFragment.this));
            listView.addHeaderView(headerView);

        }
        // Only a TransferNumberFragment parent gets item clicks; with any other parent no item
        // click listener is set here.
        Fragment parent = getParentFragment();
        if (parent instanceof TransferNumberFragment) {
            listView.setOnItemClickListener((TransferNumberFragment) parent);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Request code 106 must match the check in onRequestPermissionsResult.
        if (viewId == R.id.contacts_item_headview) {
            PermissionUtils.requestPermission(
                    StarredContactsFragment.this,
                    android.Manifest.permission.READ_CONTACTS,
                    getString(R.string.contact_permission_need),
                    106);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Ids other than loaderId get no loader.
        if (id != loaderId) {
            return null;
        }
        String query = "";
        if (bundle != null) {
            query = bundle.getString(queryKey);
        }
        // An empty query selects all phone entries. Otherwise the encoded text is appended to the
        // filter URI; for example, "jo" queries the filter URI with /jo. Only starred rows with a
        // phone number and a non-empty name are kept, sorted by sort_key.
        Uri baseUri = StringUtils.isEmpty(query) ? Phone.CONTENT_URI : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query));
        return new CursorLoader(getActivity(), baseUri, ContactsProjection.PROJECTION,
                "has_phone_number=1 AND starred=1 AND display_name<>''",
                null, "sort_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_main_extension_fragment,
                null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change stores the query and, if the permission is granted, restarts the loader
        // so the earlier load is replaced; true marks the change as handled.
        Bundle b = new Bundle();
        this.query = query;
        b.putString(queryKey, query);
        if (PermissionUtils.isGranted(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            ContactsLoaderHelper.restartLoader(
                    activity, loaderManager, loaderId, b, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return super.onQueryTextSubmit(query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 106) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs only while the header is present; the restart has no bundle, so all starred
                // entries load without the earlier search text.
                if (headerView != null) {
                    listView.removeHeaderView(headerView);
                    headerView = null;
                    ContactsLoaderHelper.restartLoader(
                            activity, loaderManager, loaderId, null, StarredContactsFragment.this);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the list is set up, the parent's toolbar search item is made visible. This needs a
        // parent fragment whose view already exists and contains R.id.toolBar with the
        // menu_transfer_search item.
        initListView(view);
        ((Toolbar)(getParentFragment().getView().findViewById(R.id.toolBar))).getMenu().findItem(R.id.menu_transfer_search).setVisible(true);
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
