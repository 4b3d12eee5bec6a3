/*
 * Adapts the shared binding screen for this app. A bind success goes straight to the normal
 * success path, and a failure also logs out of Sina Weibo. The WeChat bind button does nothing.
 * When a broadcast reports a cellphone bind, the screen finishes with RESULT_OK. The receiver is
 * registered in onCreate and unregistered either on that event or in onDestroy.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.sns.TCBindActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.R;

public class DQBindActivity extends TCBindActivity {

	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}

	@Override
	protected void doNormalFailed() {
		// The Weibo session is cleared before the base failure handling runs.
		tcApplication.getTCSinaWeibo().logOut(getApplicationContext());
		super.doNormalFailed();
	}

	@Override
	protected void onWeixinBindClicked() {
	}

	@Override
	protected int getAppLogoResId() {
		return R.drawable.dq_icon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra reads as 0 and matches no case.
				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
					// cellphone bind succeeded
					case 17:
						unregisterReceiver(loginReceiver);
						// Setting the field to null stops onDestroy from unregistering a second
						// time, which would throw IllegalArgumentException.
						loginReceiver = null;

						DQBindActivity.this.setResult(Activity.RESULT_OK);
						finish();
						break;
				}
			}
		};
		registerReceiver(loginReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));
	}

	@Override
	protected void onDestroy() {
		// Left by back or a failure before event 17: the receiver is still registered.
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
		}
		super.onDestroy();
	}

	/**
	 * The field is non-null exactly while the receiver is registered.
	 */
	private BroadcastReceiver	loginReceiver;
}
