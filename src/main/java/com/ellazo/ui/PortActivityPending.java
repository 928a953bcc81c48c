/*
 * Shows an incoming or outgoing call while it is still ringing, and lets the user hang up, reject,
 * or accept it as audio or video. onCreate looks up the call session from the "ID" extra,
 * registers as its observer and picks the labels and visible buttons from the call state and media
 * type. update then reacts to later state changes by closing this screen and sometimes opening the
 * call screen. onStart dismisses the keyguard and wakes the screen, onStop and onPause undo those,
 * and onDestroy unregisters from the session and the activity list.
 */
package com.ellazo.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.R;

import java.util.Observable;
import java.util.Observer;

import core.BaseActivity;
import core.CallSession;
import core.MediaSession;

/**********************************************************************************
 *功能			响铃等待接通电话	来电，去电				Activity
 *
 *********************************************************************************/
public class PortActivityPending extends BaseActivity implements Observer, View.OnClickListener {

	private PortActivityPending activity;
	
	/** 当前拨号的sessionid */
	private long sessionId;
	
	/** 当前拨号的session */
	private CallSession call;
	
	private TextView stateView;		// 状态显示
	
	
	// 手机的电源锁
	private PowerManager.WakeLock wakeLock ;
	// 手机锁屏
	private KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		activity = this;
		

		Intent intent = getIntent();
		// A missing extra gives -1; if no session is found for the id, call stays null and the
		// activity finishes below.
		sessionId = intent.getLongExtra("ID", -1);
		Log.d(getLocalClassName(), "onCreate 1 mSessionId =" + sessionId);
		call = callManager.getSession(sessionId);
		
		// Added before the null check, so even an instance that finishes at once is in the list;
		// onDestroy removes it again.
		appState.activities.add(this);
		stateView = (TextView) findViewById(R.id.pending_state);
		Log.d(getLocalClassName(), "onCreate 2 ");
		// Listen for call state changes
		if (call != null) {
			// The observer is registered only when a session exists, which is why update can read
			// call.state without a null check.
			call.addObserver(PortActivityPending.this);
			
			// 添加按键事件
			View hanup= findViewById(R.id.pending_hanup_call);
			View audio= findViewById(R.id.pending_accept_audiocall);
			View video= findViewById(R.id.pending_accept_videocall);
			hanup.setOnClickListener(this);
			audio.setOnClickListener(this);
			video.setOnClickListener(this);
			
			// 显示呼叫方或被呼叫方的信息
			if (call != null) {
				// 获取对方的号码
				String remote = call.remoteNumber; 
				TextView remoteView = (TextView) findViewById(R.id.pending_remote);
				remoteView.setText(remote);

				// 根据呼叫状态和媒体类型，显示来电或去电类型（state - 1 为状态序号）
				switch (call.state - 1) {
				case 1: // 来电
					if(call.mediaType == 4 || call.mediaType == 3){
						stateView.setText(getString(R.string.pending_video_in));
						findViewById(R.id.pending_accept_videocall).setVisibility(View.VISIBLE);
					}else{
						stateView.setText(getString(R.string.pending_audio_in));
						findViewById(R.id.pending_accept_videocall).setVisibility(View.GONE);
					}
					break;
				default: // 去电
					if(call.mediaType != 3 && call.mediaType != 4){
						stateView.setText(getString(R.string.pending_audio_out));
					}else{
						stateView.setText(getString(R.string.pending_video_out));
					}
					// An outgoing call can only be hung up, so both accept buttons are hidden.
					findViewById(R.id.pending_accept_videocall).setVisibility(View.GONE);
					findViewById(R.id.pending_accept_audiocall).setVisibility(View.GONE);
					break;
				}
			}

		} else {
			Log.d(getLocalClassName(), "onCreate 3");
			finish();
		}
		Log.d(getLocalClassName(), "onCreate 4");
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(getLocalClassName(), "onStart 1 ");
		//取消锁屏
		KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		if(km != null){
			// The keyguard lock is cleared in onStop, so each start creates a fresh one.
			if(keyguardLock == null)
				keyguardLock = km.newKeyguardLock(PortActivityPending.class.getCanonicalName());
			
			if(km.inKeyguardRestrictedInputMode()){
				keyguardLock.disableKeyguard();//取消系统锁屏
			}
		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on while the call
		// rings, and ON_AFTER_RELEASE keeps it on briefly after release.
		if(pm != null && wakeLock == null){
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, PortActivityAVCall.class.getCanonicalName());
			if(wakeLock != null){
				wakeLock.acquire();
			}
		}
		Log.d(getLocalClassName(), "onStart 12");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(keyguardLock!=null)
			keyguardLock.reenableKeyguard();//恢复系统锁屏
		// Nulled so that the next onStart builds a new lock instead of reusing the one that was
		// just re-enabled.
		keyguardLock = null;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}
	}
	
	/**
	 * 通话状态改变消息
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Cases are state minus one, as in onCreate. State 2 changes nothing, state 6 replaces
		// this screen with the call screen, and states 7 and 8 close it, reopening the call screen
		// only when more than one call remains.
		switch (call.state - 1) {
		case 1: // 来电
			return;
		case 5:
			// 进入通话界面
			activity.finish();
			Intent intent = new Intent();
			intent.setClass(this, PortActivityAVCall.class);
			startActivity(intent);
			return;
		case 6:
		case 7:
			activity.finish();
			// 仍有其他呼叫时，回到通话界面
			if (callManager.getCallCount() > 1) {
				Intent intent1 = new Intent(activity, PortActivityAVCall.class);
				startActivity(intent1);
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pending_hanup_call: {
			// Outgoing calls are hung up and incoming calls are rejected.
			if (call.incoming==false) {
				// 主动挂机
				call.hangUp();
			}else{
				// 回绝听
				call.reject();				
			}

		}
		break;
		case R.id.pending_accept_audiocall: {
			acceptCall(false);
		}
		break;
		case R.id.pending_accept_videocall: {
			acceptCall(true);
		}
		break;
		}
	}
	/** 主动接听电话 */
	private void acceptCall(boolean isVideo) {
		// Set before accept() is called, so the audio or video choice is already in place when it
		// runs.
		call.acceptVideo = isVideo;

		// accept() returning 0 counts as success; any other value shows a failure toast and goes
		// no further.
		if (call.accept() != 0) { // 接听电话失败
			Toast.makeText(activity, R.string.call_failed_tips, Toast.LENGTH_LONG).show();
		} else {
			if (settings.conferenceMode) {
				MediaSession media = call.mediaSession;
				long callId = call.id;
				// In conference mode the call is joined only when its media session is ready;
				// otherwise nothing more happens here.
				if (media.ready) {
					media.client.joinToConference(callId);
				}
			} else {
				callManager.onCallAccepted(call);
			}
		}
	}

	@Override
	protected void onDestroy() {
		appState.activities.remove(this);
		if (call != null) {
			// Unregistering stops the session from calling update on a destroyed activity.
			call.deleteObserver(this);
		}
		super.onDestroy();
	}
	
	/**
	 * 长按返回键时挂断或拒接等待中的呼叫
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a repeated back event, as when the key is held down, acts here. It works on the
		// call manager's pending call rather than on this screen's own session.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0) {
			if (callManager != null) {
				CallSession sessionCall = callManager.getPendingCall();
				if (sessionCall != null) {
					if (sessionCall.incoming == false) {
						sessionCall.hangUp();
					}else{
						sessionCall.reject();
					}
				}
			}
		}
		// Always returns true, so every key event is consumed and never reaches the default
		// handling, including a single back press.
		return true;
	}
}
