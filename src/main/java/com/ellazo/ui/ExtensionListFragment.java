/*
 * The list adapter is built in initList and fed by the cursor loader. onCreateLoader turns the
 * "Constrain" argument into the SQL selection. Search text changes and PBX_EXTENSIONS refresh
 * reports both restart the loader with the current filterQuery, so a refresh keeps the filter. The
 * refresh listener is registered with ComponentRegistry only between onResume and onPause. The
 * observer is registered from onViewCreated until onDestroyView. When nested in a
 * TransferNumberFragment, item taps go to that parent.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import app.list.ExtensionAdapter;
import app.net.ApiUrls;
import app.net.ComponentRegistry;
import app.net.RefreshListener;
import app.net.StringUtils;
import app.phone.model.ContactsLoaderHelper;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists PBX extensions, excluding the account's own number. The list is filtered by search text,
 * reloaded when a PBX_EXTENSIONS refresh is reported and rebound when a presence changes.
 */
public class ExtensionListFragment extends BaseFragment 
implements View.OnClickListener, AdapterView.OnItemLongClickListener,
Toolbar.OnMenuItemClickListener, RefreshListener, LoaderManager.LoaderCallbacks<Cursor>, Observer{
	private ListView listView = null;
	final int loaderId = 0x01e7;
	ExtensionAdapter adapter = null;
	
	/**
	 * Last search text, kept so that a refresh-triggered reload applies the same filter.
	 */
	private String filterQuery = "";
	
	/**
	 * Bundle key that carries the keyword into onCreateLoader.
	 */
	final String constrainKey="Constrain";
	
	private void exitChoiceMode() {
	}
	
	
	/**
	 * The adapter starts with no cursor until the first load finishes, and receives a null domain
	 * when there is no account. Item clicks are handled only when the parent is a
	 * TransferNumberFragment.
	 */
	private void initList( View parentView) {
		listView = (ListView) parentView.findViewById( R.id.extenson_listView);
		Account account = AccountManager.getDefaultAccount( getActivity());
		adapter = new ExtensionAdapter(activity, null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, account == null ? null : account.getDomain());
		listView.setAdapter( adapter);
		
		Fragment parentFragment = getParentFragment();
		if( parentFragment instanceof TransferNumberFragment) {
			listView.setOnItemClickListener( 
					(TransferNumberFragment)parentFragment);
		}
		listView.setOnItemLongClickListener( this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// Consumes every long press without further action.
		return true;
		
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId()) {
		
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results are shown only while a default account exists; otherwise the adapter keeps its
		// previous cursor.
		if( loaderId == loader.getId()) {
			Account account = AccountManager.getDefaultAccount( getActivity());
			if( account != null) {
				adapter.swapCursor( cursor);
			}
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor so the adapter stops reading one the loader is releasing.
		adapter.swapCursor( null);
	}
	/**
	 * With no keyword, every extension of the account's domain except its own number is loaded. A
	 * keyword matches extname case-insensitively or extnumber as a substring. For example, "10" is
	 * bound as "%10%", and % or _ typed by the user act as LIKE wildcards. Returns null with no
	 * account or an unknown id.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String keyword = args == null ? 
				null : args.getString( constrainKey);
		
		final Account account = AccountManager.getDefaultAccount( activity);
		if( account == null) {
			return null;
		} else if( id == loaderId) {
			String selection = null;
			String[] selectionArgs = null;
			if( StringUtils.isEmpty( keyword)) {
				
				selection 
				= "(extnumber!=? AND domain=?)";
				
				selectionArgs 
				= new String[] { account.getUsername(), account.getDomain()};
			} else {
				selection 
				= "(((extname COLLATE NOCASE like ?) or (extnumber like ?)) AND extnumber!=? AND domain=?)";
				selectionArgs = new String[] {
							"%" + keyword + "%", 
							"%" + keyword + "%", 
							account.getUsername(), account.getDomain()};
			}
			return new CursorLoader(getActivity(),
					DatabaseManager.PbxExtensionColumns.CONTENT_URI, null, selection,
					selectionArgs, 
					"extname ASC");
		} else {
			return null;
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The loader starts with null args, so the first load is unfiltered.
		ContactsLoaderHelper.initLoader(activity, loaderManager, loaderId, null, this);
		return inflater.inflate( R.layout.activity_main_extension_fragment, null);
	}
	
	@Override
	public void onRefreshState( ApiUrls.ApiOperation operation, 
			RefreshListener.RefreshState state) {
		if( operation == ApiUrls.ApiOperation.PBX_EXTENSIONS) {
			// The restart is posted to the UI thread and reuses filterQuery, so the visible filter
			// survives the reload.
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString( constrainKey , filterQuery);
					ContactsLoaderHelper.restartLoader( activity, loaderManager, loaderId, bundle, ExtensionListFragment.this);
				}});
		}
	}
	
	@Override
	public boolean onQueryTextChange( String newText) {
		// Each change of the search text restarts the loader with the new keyword; an empty text
		// brings back the unfiltered list.
		filterQuery = newText;
		
		Bundle bundle = new Bundle();
		bundle.putString( constrainKey , filterQuery);
		ContactsLoaderHelper.restartLoader( activity, loaderManager, loaderId, bundle, this);
		return true;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
		return super.onQueryTextSubmit(query);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the addObserver in onViewCreated.
		AccountManager.getInstance().deleteObserver( this);
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Refresh reports reach this fragment only while it is resumed; onPause unregisters it.
		ComponentRegistry.setExtensionListener( this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ComponentRegistry.setExtensionListener( null);
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initList( view);
		// Presence changes are announced through AccountManager's observers.
		AccountManager.getInstance().addObserver( this);
	}

	/**
	 * A presence change: the rows shown bind again with the new states.
	 */
	@Override
	public void update( Observable observable, Object data) {
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}});
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// The select item only rebinds the visible rows.
		if( id == R.id.menu_contact_select) {
			adapter.notifyDataSetChanged();
		}
		  
		
		return true;
	}
	
	

	/**
	 * In multiple-choice mode the back press is consumed. Otherwise this fragment is dropped from
	 * statedFragments when removeOnPop is set, and false lets the back press continue.
	 */
	@Override
	public boolean onFragmentPop( FragmentManager fm, 
			Map<Integer, Fragment> statedFragments, 
			Bundle arg) {
		if( listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			exitChoiceMode();
			return true;
		} else if( removeOnPop){
			statedFragments.remove( fragmentId);
			return false;
		} else {
			return false;
		}
	}
}
