/*
 * Hosts the main tabbed screen, with contacts, history, numpad, message and settings tabs each
 * backed by its own activity, and opens on the numpad. It registers with the application's
 * activity list and recolors the tab titles whenever the selection changes. The first time it is
 * built per application, it stores a notification pending intent on the application. Back presses
 * and new intents check the engine's call manager so that a pending or ongoing call brings back
 * its own screen instead of leaving.
 */
package com.ellazo.ui;

import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.R;

import core.CallManager;
import core.CallSession;
import core.ContactsActivity;
import core.HistoryActivity;
import core.MessageActivity;
import core.NumpadActivity;
import core.SettingsActivity;

/*********************************************************************************
 *功能		主界面标签页
 *
 *********************************************************************************/
public class PortTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	private TabHost tabHost;
	private PortTabActivity activity;
	private PortApplication app;
	
	private CallManager callManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_mainview);
		app = (PortApplication)this.getApplicationContext();
		activity = this;
		// The call manager comes from the application's engine and is used later by onNewIntent
		// and the back-key handling.
		callManager =((PortApplication) this.getApplicationContext()).getEngine().callManager;
		
		Bundle extras = getIntent().getExtras(); 
		tabHost = getTabHost();
		
		// 添加Activity
		app.addActivity(activity);
		Intent intentHistory = new Intent(getApplicationContext(),HistoryActivity.class);
		Intent intentContacts = new Intent(getApplicationContext(),ContactsActivity.class);
		Intent intentNumpad = new Intent(getApplicationContext(),NumpadActivity.class);
		Intent intentMessage = new Intent(getApplicationContext(),MessageActivity.class);
		Intent intentSetting = new Intent(getApplicationContext(),SettingsActivity.class);

		Resources res=getResources();
		
		// 电话号码簿
		TabHost.TabSpec spec=tabHost.newTabSpec(res.getString(R.string.tab_contact)).setIndicator(res.getString(R.string.tab_contact), res.getDrawable(R.drawable.tab_contacts_selector)).setContent(intentContacts);
		tabHost.addTab(spec);
		
		// 历史记录
		TabHost.TabSpec spec2=tabHost.newTabSpec(res.getString(R.string.tab_history)).setIndicator(res.getString(R.string.tab_history), res.getDrawable(R.drawable.tab_history_selector)).setContent(intentHistory);
		tabHost.addTab(spec2);
		
		// 输入键盘
		TabHost.TabSpec spec3=tabHost.newTabSpec(res.getString(R.string.tab_numpad)).setIndicator(res.getString(R.string.tab_numpad), res.getDrawable(R.drawable.tab_pad_selector)).setContent(intentNumpad);
		tabHost.addTab(spec3);
		
		// 消息
		TabHost.TabSpec spec4=tabHost.newTabSpec(res.getString(R.string.tab_message)).setIndicator(res.getString(R.string.tab_message), res.getDrawable(R.drawable.tab_message_selector)).setContent(intentMessage);
		tabHost.addTab(spec4);
		
		// 设置
		TabHost.TabSpec spec5=tabHost.newTabSpec(res.getString(R.string.tab_setting)).setIndicator(res.getString(R.string.tab_setting), res.getDrawable(R.drawable.tab_setting_selector)).setContent(intentSetting);
		tabHost.addTab(spec5);

		// Index 2 is the third tab added, the numpad. styleTabs runs afterwards so the selected
		// title is white from the start.
		tabHost.setCurrentTab(2);
		styleTabs(tabHost);
		
		int Entry = getIntent().getIntExtra("Entry",0);
		
		// 如果尚未设置PendingIntent
		if (app.getNotificationIntent()==null) {
			// 跳转到等待接通页面
			Intent intent = new Intent();
			intent.setClass(activity, PortActivityPending.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
			app.setNotificationIntent(contentIntent);
		}
		

		// Set last, so the setCurrentTab call above does not reach onTabChanged.
		tabHost.setOnTabChangedListener(this);
	}
	/**
	 * on tab change listener
	 */
	@Override
	public void onTabChanged(String tabId) {
		tabHost.setCurrentTabByTag(tabId);
		// Restyled on every change because only the selected title is white.
		styleTabs(tabHost);
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// 正在通话界面
		if(callManager.getActiveCall()!=null || callManager.isCalling() ){
			tabHost = getTabHost();
			tabHost.setCurrentTab(2);
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//// set ani
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//// set ani
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onDestroy() {
		// remove activity
		app.removeActivity(activity); 
		super.onDestroy();
	}
	
	/**
	 *  按返回键时：
	 *	1、有等待接通的呼叫，则打开等待接通页面
	 *	2、正在通话时清除通话状态，仍有呼叫则回到通话页面
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back event acts here; repeats from holding the key fall through to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (callManager != null) {
				CallSession session = callManager.getPendingCall();
				// 有等待接通的session
				if (session != null) {
					// 点击返回按键，返回到拨号页面
					Intent intent = new Intent();
					// The session id goes in the "ID" extra, which the pending screen reads to
					// find its session.
					intent.putExtra("ID", session.id);
					intent.setClass(this, PortActivityPending.class);
					startActivity(intent);
				}
					
				if (callManager != null && (callManager.isCalling() || callManager.getActiveCall() !=null)) {
					// Each press clears only one flag: the calling flag first, and the active call
					// on a later press.
					if (callManager.isCalling()) {
						callManager.setCalling(false);
					}else{
						callManager.setActiveCall(null);
					}
					
					// 如果仍有呼叫，则回到通话页面
					if (callManager.getCallCount() > 0) {
						Intent intent = new Intent();
						intent.setClass(this, PortActivityAVCall.class);
						startActivity(intent);
					}
				
					return true;
				}
				
			}
		}
		// Other keys, repeated back events and back with no call in progress all get the default
		// handling, even after a pending screen was started above.
		return super.dispatchKeyEvent(event);
	}

	private void styleTabs(TabHost tabHost) {
		
		// Every tab child gets the same background; the loop bound is read from the widget, so any
		// added tab is styled too.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			// Look for the title view 
			View tabView = tabHost.getTabWidget().getChildAt(i);
			// The title is the platform's android.R.id.title view inside each tab indicator.
			TextView tv = (TextView)tabView.findViewById(android.R.id.title);

			// 1) Style the tab background
			tabView.setBackgroundResource(R.color.login_bg_bot);
			// 2) Set a different text color depending on whether the child is selected
			if (tabHost.getCurrentTab() == i) {
				tv.setTextColor(getResources().getColor(R.color.text_color_white));
			} 
			else {
				tv.setTextColor(getResources().getColor(R.color.tabbar_title_color));
			}
		}
	}
}
