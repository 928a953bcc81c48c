/*
 * Shows a fixed list of five presence statuses, checks the one in effect, and on a tap sends the
 * chosen status to the SIP layer and stores it on the default account. Taps count, and rows are
 * selectable, only while AccountManager reports status code 1; otherwise the first row is checked.
 * The activity observes the AccountManager singleton from onCreate until onDestroy. Each
 * notification re-reads that status code and redraws the list on the UI thread.
 */
package com.ellazo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.list.StatusAdapter;
import app.net.ExtensionInfo;
import app.phone.model.ContactLookup;
import com.ellazo.R;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PortActivityStatus extends EllaZoBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Observer{
	
	List<ExtensionInfo> statusItems = new ArrayList<ExtensionInfo>();
	ListView statusList;
	StatusAdapter adapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_status);
		
		// Registered before setupListView creates the adapter, so update may run while the adapter
		// is still null and checks for it.
		AccountManager.getInstance().addObserver(this);
		
		setupListView();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		if(toolbar != null) {
			toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			toolbar.setTitle(R.string.status_title);
	    	toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}	
	
	@Override
	protected void onDestroy() {
		// Unregisters so the singleton no longer holds or calls back into this destroyed activity.
		AccountManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		AccountManager accountManager = AccountManager.getInstance();
		// Ignores taps unless the status code is 1, matching the selectability set on the adapter.
		if(accountManager.getStatusCode() != 1){
			return;
		}

		ExtensionInfo info = (ExtensionInfo)parent.getAdapter().getItem(position);
		String status = info.getName();
		int statusCode = info.getCode();
		
		// The preference falls back to the presence_agent boolean resource. When it is true, one
		// status update is sent with id -1. Otherwise one update is sent per connection id from
		// callManager, so nothing is sent when there are no connections.
		boolean presenceAgent = preferences.getBoolean(this, "tewqt",
				getResources().getBoolean(R.bool.presence_agent));
		
		if(presenceAgent) {
			this.sipCallManager.setPresenceStatus(-1L, status);
		} else {
			Map<Integer,Long> callSessions = callManager.getConnectionIds();
			for(Map.Entry<Integer,Long> entry:callSessions.entrySet()) {
				this.sipCallManager.setPresenceStatus(entry.getValue(), status);
			}
		}
		
		Account account = AccountManager.getDefaultAccount(this);
		if(account != null){
			account.setStatusCode(statusCode);
			int dnd = 0;
			// Only status code 4 turns do-not-disturb on, and any other code turns it off. The
			// account is re-applied only when this flag changes, and the tip shows only when the
			// flag has just been switched on.
			if(statusCode == 4){
				dnd = 1;
			}
			if(dnd != (account.isDoNotDisturb() ? 1 : 0)){
				account.setNoDisturb(dnd);
				accountManager.applyAccount(getBaseContext(), account);
				
				if(account.isDoNotDisturb()){
					Toast.makeText(getBaseContext(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();
				}
			}			
			account.setStatusCode(statusCode);
			account.setStatusNote(status);
			AccountManager.updateAccount(this, account, true);
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	void loadStatusItems() {
		statusItems.clear();
		statusItems.add(new ExtensionInfo.Builder().setName("Available").build(this));
		statusItems.add(new ExtensionInfo.Builder().setName("Away").build(this));
		statusItems.add(new ExtensionInfo.Builder().setName("Do Not Disturb").build(this));
		statusItems.add(new ExtensionInfo.Builder().setName("Business Trip").build(this));
		statusItems.add(new ExtensionInfo.Builder().setName("Lunch").build(this));
	}
	
	void setupListView() {
		loadStatusItems();
		statusList = (ListView) findViewById(R.id.status_listview);		
		
		statusList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		adapter = new StatusAdapter(this, statusItems);
		statusList.setAdapter(adapter);

		AccountManager accountManager = AccountManager.getInstance();
		adapter.setSelectable(accountManager.getStatusCode() == 1);
		
		Account account = AccountManager.getDefaultAccount(this);
		// Stays Offline unless the status code is 1. Offline is not in the list, so indexOfStatus
		// returns row 0.
		String status = "Offline";
		if(accountManager.getStatusCode() == 1) {
			ContactLookup lookup = ContactLookup.getInstance();
			ExtensionInfo info = lookup.find(account.getId());
			if(info == null) {
				info = account.getDefaultStatus(this);
			}
			// Takes the looked-up contact's status name first, then the account's default status,
			// then Available.
			status = info != null ? info.getName() : "Available";
		}		
		
		int index = indexOfStatus(status);
		
		statusList.setItemChecked(index, true);
		statusList.setOnItemClickListener(this);
	}
	
	/**
	 * Compares item names case-insensitively, e.g. "lunch" gives 4 and "Offline" gives 0. Empty,
	 * null or unmatched values give 0.
	 */
	int indexOfStatus(String value) {
		if(!TextUtils.isEmpty(value)) {
			int index = -1;
			for(ExtensionInfo info:statusItems) {
				++index;
				if(value.equalsIgnoreCase(info.getName())) {
					return index;
				}
			}
		}
		return 0;
	}		

	@Override
	public void update(Observable observable, Object data) {
		// Observable notifies on the caller's thread, so the adapter is only touched on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
            public void run() {
				if(adapter != null) {
					adapter.setSelectable(AccountManager.getInstance().getStatusCode() == 1);
					adapter.notifyDataSetChanged();
				}
            }
		});
	}
}
