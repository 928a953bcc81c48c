/*
 * Shows and edits the default account's settings and handles signing out. onViewCreated wires the
 * listeners, registers with AccountManager as an observer and then fills the views through
 * loadAccountInfo; onDestroyView removes the observer again. Edits are saved at different moments.
 * The do-not-disturb switch is applied at once through AccountManager.applyAccount. The voicemail
 * number is written to the account content provider only when its field loses focus, which
 * onFragmentPop forces by clearing focus before removing the fragment. The sign-out button stops
 * calls, clears local sessions, notifications and messages, and returns to the login screen.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.net.ApiUrls;
import app.net.CharBlockFilter;
import app.phone.model.NotificationHelper;
import app.phone.model.PreferenceStore;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.TextViewWithSuffix;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AccountSettingFragment extends BaseFragment implements View.OnClickListener, Observer, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Empty or null text is shown as an empty string. Needs the fragment's view to exist, so it
	 * only works after onCreateView.
	 */
	private void setTextViewText(int resId, String text) {
		TextView textView = (TextView) getView().findViewById(resId);
		textView.setText(TextUtils.isEmpty(text) ? "" : text);
	}

	/**
	 * Copies the default account into the views; with no default account every field keeps its
	 * layout value.
	 */
	private void loadAccountInfo() {
		final Account account = AccountManager.getDefaultAccount(activity);
		if (account == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		String host = account.getDomain();
		// The default SIP port is not shown
		if (account.getPort() != 5060) {
			// For example, port 5080 on domain pbx gives the text pbx:5080, while port 5060 leaves
			// just pbx.
			host += ":" + account.getPort();
		}
		builder.append(host);
		TextViewWithSuffix tv = (TextViewWithSuffix) getView()
				.findViewById(R.id.activity_main_fragment_setting_account_uri);
		tv.setSuffixVisible("", true);
		tv.setTextRemovePreSuffix(builder.toString());
		
		setTextViewText(R.id.activity_main_fragment_setting_account_disname,
				account.getDisplayName());
		String[] transports = getResources().getStringArray(R.array.transports_type);
		// The transport type is used as an index into the transports_type string array; a value
		// past its end leaves the field unchanged instead of throwing.
		if (transports.length > account.getTransportType()) {
			setTextViewText(
					R.id.activity_main_fragment_setting_account_transtype,
					transports[account.getTransportType()]);
		}
		final ToggleButton btn=(ToggleButton) getView().findViewById(R.id.fragment_account_nodistrub_switch);
		// onViewCreated attaches the checked-change listener before it calls this method, so when
		// the stored value differs from the switch's current state this call also runs
		// onCheckedChanged, which applies the account again and shows the tip when the switch
		// turns on.
		btn.setChecked(account.isDoNotDisturb());
		getView().findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).setOnClickListener(this);
		
		String voicemail = account.getVoicemailNumber();
		CursorEndEditTextView et = (CursorEndEditTextView) getView().findViewById(R.id.activity_main_fragment_setting_account_voicemail);
		et.setTextCursorEnd(voicemail);
		
		// The focus listener is what saves edits to this field; see onFocusChange.
		et.setOnFocusChangeListener(this);
	}

	@Override
	public boolean onFragmentPop(FragmentManager manager,
			Map<Integer, Fragment> fragments, Bundle data) {
		// fragmentId, nextFragmentId, nextFragmentKey and removeOnPop are inherited from
		// BaseFragment; the map entry is dropped only when removeOnPop is set.
		if (removeOnPop) {
			fragments.remove(fragmentId);
		}
		((EditText) getView().findViewById(
				R.id.activity_main_fragment_setting_account_voicemail))
				.clearFocus();
		// Focus is cleared before the removal so that onFocusChange still runs while the view is
		// in place and saves a pending voicemail edit.
		manager.beginTransaction().remove(this).commit();
		BaseFragment f = (BaseFragment) fragments.get(nextFragmentId);
		// Returns false, leaving navigation to the caller, when no next fragment is set (-1) or it
		// is no longer in the map; otherwise it switches to that fragment and reports the pop as
		// handled.
		if (nextFragmentId == -1 || f == null || nextFragmentKey == -1) {
			return false;
		}
		switchTo(getActivity(), manager, fragments, nextFragmentKey, f);
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.fragment_account_nodistrub_switch) {
			AccountManager accountManager = AccountManager.getInstance();
			Account account = AccountManager.getDefaultAccount(activity);
			// With no account there is nothing to save the switch to.
			if (account == null) {
				return;
			}
			// The switch state is stored on the account as 1 or 0.
			final int v = isChecked ? 1 : 0;
			account.setNoDisturb(v);
			if (isChecked) {
				Toast.makeText(getActivity(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();
			}
			// Saved and applied to the SIP stack at once, as the status screen's DND is.
			accountManager.applyAccount(getContext(), account);
		}
	}
	/**
	 * Handles the sign-out, forward and call-rule rows. The forward and call-rule screens open
	 * only when a default account exists, and they get its id as an extra.
	 */
	@Override
	public void onClick(View v) {
		AccountManager accountManager = AccountManager.getInstance();
		int id = v.getId();
		if (id == R.id.activity_main_fragment_setting_account_unregister) {
			// Status 2 only asks PortSipService to unregister. Status 1 first unregisters every
			// connection id held by callManager and then does the same. Any other status skips
			// both, but the teardown below still runs.
			int statusCode = accountManager.getStatusCode();
			switch (statusCode) {
				case 2:
					Intent intent2 = new Intent(activity, PortSipService.class);
					intent2.setAction("com.ellazo.action.UNREGIEST");
					PortSipService.startServiceCompat(activity, intent2);
					break;
				case 1:
					for(Map.Entry<Integer, Long> call: activity.callManager.getConnectionIds().entrySet()){
						activity.sipCallManager.unregisterAccount(call.getValue());
					}

					Intent intent1 = new Intent(activity, PortSipService.class);
					intent1.setAction("com.ellazo.action.UNREGIEST");
					PortSipService.startServiceCompat(activity, intent1);
					break;
			}
			// Teardown order: calls are stopped and the app is shut down before local sessions,
			// notifications and stored messages are cleared and the preference flag is reset to
			// false.
			activity.callManager.stopAll();
			activity.app.shutdown();
			Intent intent = new Intent(getActivity(), PortActivityLogin.class);
			intent.setAction("com.ellazo.action.UNREGIEST");
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing login activity in the task to the top and
			// finishes the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ApiUrls.clearSessions(getActivity());
			NotificationHelper.getInstance(getActivity()).cancelAll(getActivity());
			MessageDatabase.clearMessages(getActivity());
			PreferenceStore.getInstance().putBoolean(activity, "32498hffd",false);
			getActivity().startActivity(intent);
		}else if (id == R.id.activity_main_fragment_setting_account_forward ) {
			Intent intent = new Intent(activity, PortActivityFoward.class);
			Account account =AccountManager.getDefaultAccount(activity);
			if (account != null) {
				intent.putExtra("fowrad_account_id", account.getId());
				startActivity(intent);
			}
		}else if (id == R.id.activity_main_fragment_setting_account_callrule_rl) {
			Intent intent = new Intent(activity, PortActivityCallRules.class);
			Account account =AccountManager.getDefaultAccount(activity);
			if (account != null) {
				intent.putExtra("rule_account_id", account.getId());
				startActivity(intent);
			}
			
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu removes any items added by the activity or other fragments while this
		// screen is shown.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(
				R.layout.activity_main_setting_fragment_account, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AccountManager accountManager = AccountManager.getInstance();
		// Pairs with addObserver in onViewCreated, so AccountManager stops holding this fragment
		// once its view is gone.
		accountManager.deleteObserver(this);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// Runs both when a view gains focus and when it loses it; only the voicemail field losing
		// focus can lead to a write.
		Account account = AccountManager.getDefaultAccount(activity);
		if (account == null) {
			return;
		}
		Uri uri = ContentUris
				.withAppendedId(DatabaseManager.AccountColumns.CONTENT_URI, account.getId());
		ContentValues values = new ContentValues();

		int id = view.getId();
		// Save the voicemail number when the field loses focus
		if ( id == R.id.activity_main_fragment_setting_account_voicemail && !hasFocus ) {
			String  value= ((EditText)view).getText().toString();
			// The account and provider are updated only on a real change. With stored 100 and
			// typed 100, nothing is written. With typed 101, both the account object and its row
			// get 101.
			if (!value.equals(account.getVoicemailNumber()) ) {
				account.setVoicemailNumber(value);
				values.put("voicemail", value);
				activity.getContentResolver().update(uri, values, null, null);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTitleBar(view,
				getString(R.string.title_account), true);
		EditText			et = (EditText) view.findViewById(
				R.id.activity_main_fragment_setting_account_voicemail);
		// The input filter is built from the carriage return and line feed characters.
		et.setFilters(new InputFilter[]{new CharBlockFilter("\r\n")});
		
		view.findViewById(R.id.activity_main_fragment_setting_account_unregister).setOnClickListener(this);
		view.findViewById(R.id.activity_main_fragment_setting_account_forward).setOnClickListener(this);
		// When getMajorVersion() is 16 or higher, the do-not-disturb row is hidden, though its switch
		// still gets the listener.
		if (AccountManager.getInstance().getMajorVersion() >= 16) {
			view.findViewById(R.id.fragment_account_nodistrub_ll).setVisibility(View.GONE);
		}
		((ToggleButton)view.findViewById(R.id.fragment_account_nodistrub_switch)).setOnCheckedChangeListener(this);
		AccountManager accountManager = AccountManager.getInstance();
		// Registered before loadAccountInfo runs and removed again in onDestroyView.
		accountManager.addObserver(this);
		loadAccountInfo();

	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
}
