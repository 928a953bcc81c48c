/*
 * Shows a PBX extension's settings in a form. onCreate builds the toolbar, spinners and time-field
 * listeners, then asks the server for the default account's extension parameters with this
 * activity as the listener. onSuccess parses the reply into pbxConfig, and both the success and
 * failure callbacks post populateForm to the UI thread, which fills the form or leaves the mask
 * with a failure tip. Choosing certain entries on the four forwarding spinners opens a picker
 * screen. The spinner that opened it is kept in selectedSpinnerId so onActivityResult knows which
 * text field should show the chosen number and name.
 */
package com.ellazo.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.R;
import com.ellazo.javabean.UserPBXConfig;
import com.ellazo.manager.AccountManager;

import com.ellazo.javabean.JsonMapper;

import app.net.ApiUrls;
import app.net.HttpManager.RequestInfo;
import app.net.HttpManager.ResultListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Request;

public class PortActivityPbxSettingTotal extends EllaZoBaseActivity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener,ResultListener, CompoundButton.OnCheckedChangeListener {

	private void onConfigFailed() {
		populateForm();
	}
	
	private void onConfigLoaded() {
		populateForm();
	}
	/**
	 * Opens a 24-hour picker preset to the current hour and minute. The time picked shows in view.
	 */
	private void showTimePicker(final TextView view) {
		final Calendar c = Calendar.getInstance();
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);

		// Launch Time Picker Dialog
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				AlertDialog.THEME_HOLO_LIGHT,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker picker, int hourOfDay,
										  int minute) {
						// Locale.US keeps the digits ASCII and %02d pads them, so 9 h 5 min
						// becomes "09:05".
						view.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
					}
				}, mHour, mMinute, true);
		timePickerDialog.show();
	}

	@Override
	public void onProgress(RequestInfo requestInfo, String filepath,
			long total, long current) {

	}

	@Override
	public void onSuccess(RequestInfo requestInfo, Request request,
			int responseCode, Headers responseHeaders, String rawResponse) {
		// Only PBX_EXTENSION_PARAMS replies are handled; other operations reaching this listener
		// are ignored.
		switch (requestInfo.getOperation()){
			case PBX_EXTENSION_PARAMS:
				try{
					// If parsing throws, pbxConfig keeps its earlier value (null on the first
					// load), so populateForm shows the failure tip instead of the form.
					pbxConfig = new JsonMapper().fromJson(rawResponse,UserPBXConfig.class);
				} catch (Exception e) {
				}

				// populateForm touches views, so it is posted with runOnUiThread rather than run
				// in the callback.
				runOnUiThread(()->onConfigLoaded());
				break;
			default:
				break;
		}
	}

	@Override
	public void onFailure(RequestInfo requestInfo, Request request,
			String errorMessage) {
		switch (requestInfo.getOperation()) {
			case PBX_EXTENSION_PARAMS:
				// pbxConfig is not set on failure, so populateForm takes its null branch and shows
				// the failure tip.
				runOnUiThread(()->onConfigFailed());
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each day row has start_time and end_time fields that share these ids, so one case serves
		// all fourteen; the clicked view itself is handed to the picker as the field to fill.
		switch (v.getId()) {
		case R.id.start_time:
		case R.id.end_time:
			showTimePicker((TextView) v);
			break;

		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
		// Shows or hides the per-day hours block. populateForm attaches this listener only after
		// its own setChecked, so loading data does not pass through here.
		case R.id.pbx_oh_special_sw:
			if (isChecked)
				findViewById(R.id.pbx_oh_special_ll).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.pbx_oh_special_ll).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before the request, because populateForm calls setSelection on
		// spinners that need their adapters set.
		setContentView(R.layout.activity_pbx_setting_total);
		initViews();
		ApiUrls.getExtensionParams(AccountManager.getDefaultAccount(this).getUsername(), this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Every spinner set up by setupSpinner reports here, so picking a value on a
		// non-forwarding spinner (gender, language, read-out) resets both fields to -1 and a
		// pending picker result is then ignored.
		selectedSpinnerId = -1;
		selectedPosition = -1;

		// These request codes are used only to start the pickers; onActivityResult does not check
		// them and relies on selectedSpinnerId instead.
		final int requestCodeQueue = 854;
		final int requestCodeExtension = 52;
		final int requestCodeVp = 120;
		final int requestCodeRingGroup = 886;
		final int requestCodeExtensionFallback = 804;
		switch (parent.getId()) {
		case R.id.pbx_fr_busy_sp:
			selectedSpinnerId = R.id.pbx_fr_busy_sp;
			selectedPosition = position;
			break;
		case R.id.pbx_fr_noanswer_sp:
			selectedSpinnerId = R.id.pbx_fr_noanswer_sp;
			selectedPosition = position;
			break;
		case R.id.pbx_fr_office_sp:
			selectedSpinnerId = R.id.pbx_fr_office_sp;
			selectedPosition = position;
			break;
		case R.id.pbx_fr_outoffice_sp:
			selectedSpinnerId = R.id.pbx_fr_outoffice_sp;
			selectedPosition = position;
			break;
		default:
			break;
		}
		// View ids are positive, so this is true only when one of the four forwarding spinners
		// matched.
		if (selectedSpinnerId > 0) {
			// Positions 0 and 3 start no picker. Example: picking position 2 on pbx_fr_busy_sp
			// opens PortActivityRingGroupSelect with code 886, and an OK result later fills
			// pbx_fr_busy_to.
			switch (selectedPosition) {
			case 1: {
				Intent intent = new Intent(this, PortActivityExtensionSelect.class);
				startActivityForResult(intent, requestCodeExtension);
			}
				break;
			case 2: {
				Intent intent = new Intent(this, PortActivityRingGroupSelect.class);
				startActivityForResult(intent, requestCodeRingGroup);
			}
				break;
			case 4: {
				Intent intent = new Intent(this, PortActivityVPSelect.class);
				startActivityForResult(intent, requestCodeVp);
			}
				break;
			case 5: {
				Intent intent = new Intent(this, PortActivityQueueSelect.class);
				startActivityForResult(intent, requestCodeQueue);
			}
				break;
			// Position 6 opens the same extension picker as position 1 but under its own request
			// code.
			case 6:
				Intent intent = new Intent(this, PortActivityExtensionSelect.class);
				startActivityForResult(intent, requestCodeExtensionFallback);
				break;
			}
		}
	}

	/**
	 * A picker's choice shows under the forwarding spinner that opened it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a selection since reset to -1, leaves the target field unchanged.
		if (resultCode != RESULT_OK || selectedSpinnerId < 0) {
			return;
		}
		// Any spinner id not matched by the first three tests falls through to
		// pbx_fr_outoffice_to.
		int targetId = selectedSpinnerId == R.id.pbx_fr_busy_sp ? R.id.pbx_fr_busy_to
				: selectedSpinnerId == R.id.pbx_fr_noanswer_sp ? R.id.pbx_fr_noanswer_to
				: selectedSpinnerId == R.id.pbx_fr_office_sp ? R.id.pbx_fr_office_to : R.id.pbx_fr_outoffice_to;
		((TextView) findViewById(targetId)).setText(data.getStringExtra(PbxSelectFragment.EXTRA_NUMBER)
				+ " " + data.getStringExtra(PbxSelectFragment.EXTRA_NAME));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, so no menu item is passed on to other handlers.
		return true;
	}

	/**
	 * The same right-aligned layout serves the closed spinner and its drop-down rows, and this
	 * activity becomes the selection listener, so every spinner built here goes through
	 * onItemSelected.
	 */
	void setupSpinner(int spinnerId, int arrayId) {
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, 
				arrayId,
				R.layout.simple_spinner_dropdown_item_right);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);
		spinner.setAdapter(adapter);
		spinner.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		spinner.setOnItemSelectedListener(this);
	}

	void initViews() {
		Toolbar t = (Toolbar) findViewById(R.id.toolBar);
		if (t != null) {
			t.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			t.setTitle(R.string.set_svrset);
			t.setTitleTextAppearance(this,R.style.ToolBarTextAppearance);
			t.setNavigationIcon(R.drawable.nav_back_ico);
			t.setTitleMarginStart(0);
			setSupportActionBar(t);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setupSpinner(R.id.pbx_vm_readnum_sp, R.array.voicemail_time);
		setupSpinner(R.id.pbx_general_gender_sp, R.array.gender);
		setupSpinner(R.id.pbx_vm_language_sp, R.array.voicemail_language);
		// All four forwarding spinners share one entry array, so a position means the same action
		// on each of them.
		setupSpinner(R.id.pbx_fr_busy_sp, R.array.anction_noanswer);
		setupSpinner(R.id.pbx_fr_noanswer_sp, R.array.anction_noanswer);
		setupSpinner(R.id.pbx_fr_office_sp, R.array.anction_noanswer);
		setupSpinner(R.id.pbx_fr_outoffice_sp, R.array.anction_noanswer);

		// Each day row holds its own start_time and end_time, so the lookup goes through the row
		// view to reach the right pair.
		findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.end_time).setOnClickListener(this);
	}

	/**
	 * fields
	 */
	UserPBXConfig pbxConfig;
	/**
	 * Id of the forwarding spinner whose picker is open, or -1 when none; read by
	 * onActivityResult.
	 */
	int selectedSpinnerId = -1;
	/**
	 * Position picked on that spinner, or -1; reset together with selectedSpinnerId.
	 */
	int selectedPosition = -1;

	void populateForm(){
		// The mask stays visible when there is no config, and only its tip text is replaced.
		if (null == pbxConfig){
			((TextView)findViewById(R.id.mask_tips)).setText(getString(R.string.pbx_set_paramsfail));
			return;
		}

		// Hiding the mask is what makes the form usable, and it happens only once pbxConfig
		// exists.
		findViewById(R.id.mask).setVisibility(View.GONE);


		// pbx account general
		EditText password = (EditText)findViewById(R.id.pbx_general_pw_et);

		password.setText(pbxConfig.getPassword());

		EditText fn = (EditText)findViewById(R.id.pbx_general_fn_et);
		fn.setText(pbxConfig.getProfile().getFirst_name());

		EditText ln = (EditText)findViewById(R.id.pbx_general_ln_et);
		Spinner gender = (Spinner)findViewById(R.id.pbx_general_gender_sp);
		ln.setText(pbxConfig.getProfile().getLast_name());
		// Arrays.binarySearch gives a defined result only on an array sorted in natural order, and
		// a negative value means not found, so an unknown gender selects entry 0.
		int index = Arrays.binarySearch(this.getResources().getStringArray(R.array.gender),pbxConfig.getProfile().getGender());
		gender.setSelection(index<0?0:index);

		EditText email = (EditText)findViewById(R.id.pbx_general_email_et);
		email.setText(pbxConfig.getProfile().getEmail());


		// vm
		Spinner language = (Spinner)findViewById(R.id.pbx_vm_language_sp); //language
		// Same lookup as for gender: an unmatched prompt language falls back to entry 0.
		index = Arrays.binarySearch(this.getResources().getStringArray(R.array.voicemail_language),pbxConfig.getVoice_mail().getPrompt_language());
		language.setSelection(index<0?0:index);

		EditText pin = (EditText)findViewById(R.id.pbx_general_pin_et); //pin
		pin.setText("");
		pin.setText(pbxConfig.getVoice_mail().getVoicemail_pin());

		Spinner readNum = (Spinner)findViewById(R.id.pbx_vm_readnum_sp); //read out date/time
		index = Arrays.binarySearch(this.getResources().getStringArray(R.array.voicemail_time),pbxConfig.getVoice_mail().getMsg_read_out_datetime());
		readNum.setSelection(index<0?0:index);

		((ToggleButton)findViewById(R.id.pbx_vm_open_sw)).setChecked(pbxConfig.getVoice_mail().getEnable_voicemail());
		((ToggleButton)findViewById(R.id.pbx_vm_auth_sw)).setChecked(pbxConfig.getVoice_mail().getEnable_vm_pin_auth());


		// options
		((EditText)findViewById(R.id.pbx_options_outid_et)).setText(pbxConfig.getOptions().getOutbound_caller_id());
		((EditText)findViewById(R.id.pbx_options_emergency_et)).setText(pbxConfig.getOptions().getEmergency_call_outbound_caller_id());
		((ToggleButton)findViewById(R.id.pbx_options_audio_sw)).setChecked(pbxConfig.getOptions().getEnable_audio_record_calls());
		((ToggleButton)findViewById(R.id.pbx_options_video_sw)).setChecked(pbxConfig.getOptions().getEnable_video_record_calls());


		// office hours
		boolean isSpecial = "CUSTOM".equals(pbxConfig.getOffice_hours().getOffice_hours_mode());
		((ToggleButton)findViewById(R.id.pbx_oh_global_sw)).setChecked(!isSpecial);
		// The mode value "CUSTOM" turns on the special-hours switch and turns off the global one,
		// so the two are set as opposites.
		ToggleButton tb = (ToggleButton)findViewById(R.id.pbx_oh_special_sw); //special
		tb.setChecked(isSpecial);
		// The listener is attached after setChecked, so the load above does not call
		// onCheckedChanged; the block's visibility is therefore set by hand at the end of this
		// method.
		tb.setOnCheckedChangeListener(this);

		((TextView) findViewById(R.id.pbx_oh_mon_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getMonday_from());
		((TextView) findViewById(R.id.pbx_oh_mon_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getMonday_to());

		((TextView) findViewById(R.id.pbx_oh_tue_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getTuesday_from());
		((TextView) findViewById(R.id.pbx_oh_tue_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getTuesday_to());

		((TextView) findViewById(R.id.pbx_oh_wed_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getWednesday_from());
		((TextView) findViewById(R.id.pbx_oh_wed_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getWednesday_to());

		((TextView) findViewById(R.id.pbx_oh_thu_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getThursday_from());
		((TextView) findViewById(R.id.pbx_oh_thu_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getThursday_to());

		((TextView) findViewById(R.id.pbx_oh_fri_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getFriday_from());
		((TextView) findViewById(R.id.pbx_oh_fri_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getFriday_to());

		((TextView) findViewById(R.id.pbx_oh_sat_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getSaturday_from());
		((TextView) findViewById(R.id.pbx_oh_sat_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getSaturday_to());

		((TextView) findViewById(R.id.pbx_oh_sun_value).findViewById(R.id.start_time))
			.setText(pbxConfig.getOffice_hours().getSunday_from());
		((TextView) findViewById(R.id.pbx_oh_sun_value).findViewById(R.id.end_time))
			.setText(pbxConfig.getOffice_hours().getSunday_to());

		// Matches what onCheckedChanged would do for the loaded mode, keeping the block in step
		// with the switch.
		if (isSpecial)
			findViewById(R.id.pbx_oh_special_ll).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.pbx_oh_special_ll).setVisibility(View.GONE);
	}
}
