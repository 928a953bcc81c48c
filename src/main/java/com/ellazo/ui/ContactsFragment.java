/*
 * Lists device contacts that have a phone number and a non-empty display name. A CursorLoader
 * reads them from the contacts provider into a ContactCursorAdapter. The list is built in
 * onViewCreated. onActivityCreated then either starts the loader, when READ_CONTACTS is granted,
 * or adds a header row whose click requests that permission with request code 106.
 * onRequestPermissionsResult matches that code, drops the header and restarts the loader, while
 * search text from onQueryTextChange restarts it with a filter. When hosted inside
 * TransferNumberFragment, item clicks go to that parent.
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

public class ContactsFragment extends BaseFragment implements
        View.OnClickListener, ContactSideBar.OnLetterTouchListener, LoaderManager.LoaderCallbacks<Cursor>, Observer {
    /**
     * Created with a null cursor; onLoadFinished swaps in each result and onLoaderReset swaps it
     * back to null.
     */
    ContactCursorAdapter adapter;
    private ListView listView;

    /**
     * Fixed id checked in onLoadFinished and onCreateLoader, so callbacks for any other loader id
     * are ignored.
     */
    final int loaderId = 2101;
    private View headerView;

    /**
     * Last search text from onQueryTextChange; onCreateLoader reads the text from the loader
     * bundle, not from this field.
     */
    private String query = "";

    /**
     * Bundle key under which the search text reaches onCreateLoader.
     */
    final String queryKey = "Constrain";

    private void initListView(View root) {
        listView = (ListView) root.findViewById(R.id.extenson_listView);
        // FLAG_REGISTER_CONTENT_OBSERVER lets the adapter react to provider changes while it holds
        // a cursor.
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
            // If the permission was revoked meanwhile, the new cursor is not shown and the
            // previous one stays in the adapter.
            if (!PermissionUtils.isGranted(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
                return;
            }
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
        // While the list is in multi-select mode, the pop is reported as handled and the fragment
        // stays in the map.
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
            // A header left from an earlier denied state is removed once the permission is
            // present.
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                headerView = null;
            }
        } else {
            // Without contacts permission, show a header that asks for it
            headerView = getActivity().getLayoutInflater().inflate(
                    R.layout.activity_contacts_header, null);
            headerView
                    .setOnClickListener((ContactsFragment.this));
            listView.addHeaderView(headerView);
        }
         // Item clicks go to the parent only when it is a TransferNumberFragment; elsewhere no
         // item click listener is set here.
         Fragment parent=   getParentFragment();
           if (parent instanceof TransferNumberFragment) {
               listView.setOnItemClickListener((TransferNumberFragment) parent);
           }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // 106 is the request code that onRequestPermissionsResult checks for.
        if (viewId == R.id.contacts_item_headview) {
            PermissionUtils.requestPermission(
                    ContactsFragment.this,
                    android.Manifest.permission.READ_CONTACTS,
                    getString(R.string.contact_permission_need),
                    106);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Any other id gets no loader.
        if (id != loaderId) {
            return null;
        }
        String query = "";
        if (bundle != null) {
            query = bundle.getString(queryKey);
        }
        // Empty text lists all phone entries. Otherwise the text is URL-encoded into the filter
        // URI, so a query of "a b" is appended as "a%20b". Rows must have a phone number and a
        // non-empty name, and they are ordered by sort_key.
        Uri baseUri = StringUtils.isEmpty(query) ? Phone.CONTENT_URI : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query));
        return new CursorLoader(getActivity(), baseUri, ContactsProjection.PROJECTION,
                "has_phone_number=1 AND display_name<>''",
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
        // Every change of the text restarts the loader with the new query, replacing the previous
        // load; without the permission only the field is updated. Returning true marks the event
        // as handled.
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
                // Acts only while the header is present. The restart passes no bundle, so the
                // unfiltered list is loaded even if search text was entered earlier.
                if (headerView != null) {
                    listView.removeHeaderView(headerView);
                    headerView = null;
                    ContactsLoaderHelper.restartLoader(
                            activity, loaderManager, loaderId, null, ContactsFragment.this);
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
        initListView(view);
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
