/*
 * Entry screen that routes the user at launch. While the application's initialized flag is still
 * false, it shows the splash layout, starts the SIP background service and posts a SplashTimerTask
 * on a handler to run 3000 ms later. Once the flag is set, it skips the splash and forwards
 * straight to the main screen or the login screen, depending on the account status code. It
 * finishes itself in both forwarding cases.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.ellazo.PortApplication;
import com.ellazo.R;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;

/*********************************************************************************
 *功能		启动页
 *
 *********************************************************************************/
public class PortActivityLogo extends Activity {
	
	public PortActivityLogo activity;
	private AccountManager accountState;
	
	// 当前页面句柄
	public Handler handler=null;
	public    SplashTimerTask splashTask;
	private long splashDelay = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		
		// The flag is read from the application object rather than from this activity, so it keeps
		// its value when this activity is recreated.
		if (!((PortApplication) getApplication()).initialized) {
			// 尚未初始化时显示启动页
			setContentView(R.layout.activity_splash);
			
			// 启动后台服务
			Intent intent = new Intent(this, PortSipService.class);
			startService(intent);
			
			splashTask = new SplashTimerTask(activity);
			// Only this path creates a handler; in the initialized path, handler stays null.
			handler = new Handler();
			handler.postDelayed(splashTask, 3000L);
		}else{
			accountState = AccountManager.getInstance();
			// Status code 1 sends the user to the main screen, and every other value goes to
			// login. In both cases finish() removes this screen from the back stack.
			if (accountState.getStatusCode() ==1) {
				Intent intent = new Intent();
				intent.setClass(activity, PortActivityMain.class);						
				startActivity(intent);
				finish();
			}else{
				Intent intentLogin = new Intent();
				intentLogin.setClass(activity, PortActivityLogin.class);						
				startActivity(intentLogin);
				finish();
			}
		}
		
		
	}
	
	@Override  
	protected void onDestroy() { 
		super.onDestroy();  
				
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
	
	/**
	 * Returns false without calling super, so this activity handles no key itself, including back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
