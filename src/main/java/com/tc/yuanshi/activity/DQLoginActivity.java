/*
 * Drives a phone-number login screen. A valid number enables the request button, which posts a
 * signed request on a background executor and keeps the returned code in vcode. On success the
 * phone field and the button are locked, and timerHandler counts down once per second until it
 * unlocks them. The login button compares the typed code with vcode; on a match it records the
 * login by phone and broadcasts event 17, and onLoginFinished later sets RESULT_OK and closes the
 * screen.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DQLoginActivity extends DQActivity {
	private EditText login_phone_et;
	
	private TextView login_request_code;
	private EditText login_code_et;
	
	/**
	 * Code returned by the server for the current number. It is cleared whenever the number
	 * changes or a new request starts, and since equals against null is false, no typed code can
	 * match until a fresh one arrives.
	 */
	private String vcode;
	/**
	 * Seconds left in the resend countdown. It is set to 60 before the first tick, and each tick
	 * decrements before displaying, so the first label shows 59.
	 */
	private int secondCount;
	/**
	 * Width of the request button measured with its initial label. Each tick reapplies it so the
	 * shorter countdown text does not resize the button.
	 */
	private int countBtnWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(getResources().getColor(R.color.dq_red));
		
		login_phone_et = (EditText) findViewById(R.id.login_phone_et);
		
		//手机号输入框监听
		login_phone_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit drops the fetched code, so a code sent to one number can't log in
				// another.
				vcode = null;
				// 手机号有效时才允许获取验证码
				if(TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
					login_request_code.setEnabled(true);
					login_request_code.setTextColor(getResources().getColor(R.color.dq_red));
				}else {
					login_request_code.setEnabled(false);
					login_request_code.setTextColor(getResources().getColor(R.color.dq_red_disable));
				}
				
			}
		});
		
		login_request_code = (TextView) findViewById(R.id.login_request_code);
		login_request_code.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 获取验证码
				getDQProgressDialog().show();
				// Clearing here stops an older code from being accepted while the new request is
				// in flight.
				vcode = null;
				secondCount = 60;
				
				new AsyncTask<String, Void, Boolean>() {
					
					@Override
					protected Boolean doInBackground(String... params) {
						boolean success = false;
						
						// TreeMap keeps keys sorted, so parameters reach getSign and the request
						// in a fixed order. Sign is computed before it is put, so it covers only
						// appid, noncestr and phone.
						Map<String, Object> hp = new TreeMap<String, Object>();
						hp.put("appid", "YOUR_APP_ID");
						hp.put("noncestr",DQApplication.getNoncestr());
						hp.put("phone", params[0]);
						hp.put("sign",DQApplication.getSign(hp));
						
						// A null response counts as failure. A body without a vcode string throws
						// JSONException, which is logged and also leaves success false.
						String result = TCNetUtil.httpPost2String("http://b2b.shop.example/apis/duoqu/v2/getverifycode", hp,false);
						if(result != null) {
							try {
								JSONObject json = new JSONObject(result);
								vcode = json.getString("vcode");
								success = true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return success;
					}
					@Override
					protected void onPostExecute(Boolean result) {
						// 获取验证码结果
						getDQProgressDialog().dismiss();
						
						// doInBackground always returns a non-null Boolean, so unboxing here can't
						// fail.
						if(result) {
							login_request_code.setEnabled(false);
							login_request_code.setTextColor(getResources().getColor(R.color.dq_red_disable));
							login_phone_et.setEnabled(false);
							
							// Locks the number and the button so the code stays tied to the number
							// it was sent to; the first tick is posted with no delay.
							secondCount = 60;
							timerHandler.sendEmptyMessage(0);
						}else {
							Toast.makeText(tcApplication, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, login_phone_et.getEditableText().toString());
				
				TCTrackAgent.onGoogleAgentEvent("登录", "手机登录");
			}
		});
		
		// Measures before layout so the width with the initial label is known up front.
		TCUtil.measureView(login_request_code);
		countBtnWidth = login_request_code.getMeasuredWidth();

		login_code_et = (EditText) findViewById(R.id.login_code_et);
		
		findViewById(R.id.login_login).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 手动登录
				if(login_code_et.getEditableText().toString().equals(vcode)) {
					// The screen stays open here; closing happens in onLoginFinished.
					DQUserInfo.loginByPhone(tcApplication, login_phone_et.getEditableText().toString());
					
					//登录完成广播
					sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 17));
				}else {
					if(TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
						Toast.makeText(tcApplication, "验证码不正确，请重试", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(tcApplication, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		
		findViewById(R.id.login_weixin).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 微信登录
				if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
				}
				
				// The event is tracked whether or not WeChat is available.
				TCTrackAgent.onGoogleAgentEvent("登录", "微信登录");
			}
		});
		
		
		findViewById(R.id.login_weixin).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Dims the button while pressed; returning false lets the click listener still
				// receive the tap.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.5f);
				}else 	if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1.0f);
				}
				
				return false;
			}
		});
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("登录");
		// Routes the back arrow through onBackPressed so it matches the system Back key.
		getTCActionBar().setLeftAction(R.drawable.dq_action_bar_back, -7, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
        // Plays the downward close animation on every finish, including after login.
        overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the verification countdown, which would go on ticking on a closed screen.
		timerHandler.removeMessages(0);
		super.onDestroy();
	}
	
	@Override
	protected void onLoginFinished() {
		// Reports success to a caller that started this screen for a result, such as the main
		// screen's favourites tab.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Created during construction on the main thread, so ticks run on the UI thread. Each message
	 * is one tick. For example, 60 becomes 59, which is shown, and the tick is re-posted after
	 * 1000 ms; when the count reaches 0, the button and the phone field are restored.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 验证码倒数
			secondCount --;
			if(secondCount>0) {
				login_request_code.setText(secondCount+" 秒");
				login_request_code.setWidth(countBtnWidth);
				sendEmptyMessageDelayed(0,1000);
			}else {
				// Drops any tick still queued before the controls are reset.
				removeMessages(0);
				
				login_phone_et.setEnabled(true);
				login_request_code.setEnabled(true);
				login_request_code.setTextColor(getResources().getColor(R.color.dq_red));
				login_request_code.setText("获取验证码");
			}
		}
	};
	
}
