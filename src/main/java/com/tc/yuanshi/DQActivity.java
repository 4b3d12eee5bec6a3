/*
 * Base activity for the app's screens. It keeps the application object and forwards the
 * login-finished broadcast event 17 to the overridable onLoginFinished. It also hands out one
 * lazily built progress dialog per activity.
 */
package com.tc.yuanshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCActivity;

public class DQActivity extends TCActivity {

	public DQApplication		dqApplication;
	private DQProgressDialog	dqProgressDialog;
	private BroadcastReceiver	loginReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dqApplication = (DQApplication) getApplication();

		// 17：登录完成
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0) == 17) {
					onLoginFinished();
				}
			}
		};
		// The receiver is registered in onCreate and removed in onDestroy, so it lives exactly as
		// long as the activity.
		registerReceiver(loginReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	public DQProgressDialog getDQProgressDialog() {
		// The dialog is built on first use and reused afterwards, so show and dismiss act on the
		// same dialog.
		if (dqProgressDialog == null) {
			dqProgressDialog = new DQProgressDialog(this);
		}
		return dqProgressDialog;
	}

	/**
	 * 登录完成后调用
	 */
	protected void onLoginFinished() {
	}
}
