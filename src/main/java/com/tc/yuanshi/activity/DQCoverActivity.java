/*
 * This splash screen goes full screen, starts push through DQApplication and binds DQService just
 * long enough to store it on the application. After 500 ms it opens either the welcome screen or
 * the main screen, then finishes. With no storage available it finishes at once. On the
 * first-install path it also deletes the share images, fetches a product list in the background to
 * fill the PK list and announces this with broadcast event 57.
 */
package com.tc.yuanshi.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCActivity;
import com.tc.TCServiceConnection;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DQCoverActivity extends TCActivity {

	private TCServiceConnection	tcServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityFullScreen();

		DQApplication.startBPush(tcApplication);

		tcServiceConnection = new TCServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name,
					com.tc.TCService.TCServiceBinder tcServiceBinder) {
				DQService service = (DQService) tcServiceBinder.getTCService();
				((DQApplication) tcApplication).dqService = service;

				// The connection exists only to obtain the instance, so it is unbound once the
				// reference is stored.
				unbindService(tcServiceConnection);
			}
		};
		bindService(new Intent(this, DQService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);

		if (tcApplication.isStorageAvailable()) {
			final DQData dqData = DQData.getInstance();
			// 清除之前残留的PK数据
			dqData.removeAllInPKList();

			// The Handler is created in onCreate, so handleMessage runs on the main thread after
			// the delay. This is where startActivity and finish are called.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (DQData.getInstance().isFristInstall(true)) {
						DQApplication dqApplication = (DQApplication) tcApplication;
						TCUtil.deleteFile(dqApplication.getShareIcon());
						TCUtil.deleteFile(dqApplication.getSharePic());

						startActivity(new Intent(getApplicationContext(), DQWelcomeActivity.class));

						// The Long result is always null and onPostExecute does nothing, so all of
						// the work happens in doInBackground.
						new AsyncTask<Void, Void, Long>() {
							@Override
							protected Long doInBackground(Void... params) {
								String response = TCNetUtil.httpGet2String(
										"http://server.example/duoqu/v4.0/top2ids", null, false);
								try {
									// A null response from a failed request skips both the list
									// update and the broadcast.
									if (response != null) {
										JSONArray jsonArray = new JSONArray(response);
										DQData dqData = DQData.getInstance();
										// A JSONException part way through keeps the products
										// already added but sends no broadcast.
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObject = jsonArray.getJSONObject(i);
											DQData.DQProduct dqProduct = dqData.new DQProduct(jsonObject);

											// PK产品列表
											dqData.addInPKList(dqProduct);
										}

										// PK list data updated
										sendBroadcast((new Intent(DQApplication.BROAD_CAST_FILTER))
												.putExtra("BROAD_CAST_EVENT_KEY", 57));
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(Long result) {
							}

						}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
					} else {
						// The launch intent's data URI and its KEY_PUSH_TITLE extra are passed
						// along to the main screen.
						startActivity(new Intent(getApplicationContext(), DQMainActivity.class)
								.setData(getIntent().getData()).putExtra(
										"KEY_PUSH_TITLE",
										getIntent().getStringExtra("KEY_PUSH_TITLE")));
					}

					// This sets the animation for the transition to the activity just started, so
					// it must follow startActivity.
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			}.sendEmptyMessageDelayed(0, 500);
		} else
			finish();
	}

	/**
	 * Back is ignored, so the splash cannot be dismissed during the delay.
	 */
	@Override
	public void onBackPressed() {
	}
}
