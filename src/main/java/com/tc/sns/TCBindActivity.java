/*
 * Drives a third-party account-binding screen chosen by the BIND_TYPE intent extra: Sina uses
 * single sign-on when its client is installed and a web login otherwise, Tencent uses a web login,
 * and WeiXin shows a custom login layout instead of the web view. For web logins, a web view
 * client watches each page start for the provider's redirect URL and passes it to the provider's
 * authorize-code handler. All paths report back through one status listener: success goes to the
 * subclass's onBindSuccess and failure to doNormalFailed. The Sina single-sign-on result arrives
 * through onActivityResult, which forwards it to the stored SsoHandler.
 */
package com.tc.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;

public abstract class TCBindActivity extends TCWebViewActivity {

	/**
	 * Shared by the redirect interception, the SSO call and the authorize-code calls, so every
	 * path ends in the same success or failure handling.
	 */
	private TCStatusListener tcStatusListener;
	
	public final static String BIND_TYPE = "BIND_TYPE";
	/**
	 * Display name used in the bind toasts; it is set only for SINA and TENCENT and stays null for
	 * any other bind type.
	 */
	private String weiboName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初始化Cookie环境
		CookieSyncManager.createInstance(this);
		// 清除所有Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing cookies means the provider's login pages open without any session left over
        // from an earlier login.
        cookieManager.removeAllCookie();
		
		if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
			weiboName = getString(R.string.tc_sina_weibo);
		}else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))){
			weiboName = getString(R.string.tc_tencent_weibo);
		}
		// A failed authorization always takes the generic failure path, while success is left to
		// the subclass.
		tcStatusListener = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSuccess, Object output) {
				if(isSuccess){
					onBindSuccess();
				}else{
					doNormalFailed();
				}
			}
			
		};
	}

	@Override
	protected boolean onTCWebViewFragmentInit() {
		// Without a network the dialog is shown instead, and its OK button closes the screen.
		if (TCUtil.isNetAvailable(getApplicationContext())) {
			tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(
					tc_simple_webview_fragment){
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// The bind type is read from the intent again on each page start rather than
					// cached, so it must not change while the screen is open.
					if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
						if(tcApplication.getTCSinaWeibo().isRedirectUrl(url)){
							setProgressDialog(true);
							tcApplication.getTCSinaWeibo().setAuthorizeCode(TCBindActivity.this,url, tcStatusListener);
							// Stopping here keeps the web view from loading the redirect URL after
							// the code has been handed over.
							tc_simple_webview_fragment.stopLoading();
						}
					}else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))){
						if(tcApplication.getTCTencentWeibo().isRedirectUrl(url)){
							setProgressDialog(true);
							tcApplication.getTCTencentWeibo().setAuthorizeCode(TCBindActivity.this, url, tcStatusListener);
							tc_simple_webview_fragment.stopLoading();
						}
					}	
				}
			});
			if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
				if(tcApplication.getTCSinaWeibo().isSinaClientInstalled(getApplicationContext())){
					// The handler is kept so that onActivityResult can deliver the Sina client's
					// answer to it.
					ssoHandler = tcApplication.getTCSinaWeibo().doSSO(this,tcStatusListener);
				}else{
					tc_simple_webview_fragment.loadUrl(tcApplication.getTCSinaWeibo().getAuthorizeUrl());
				}
			}else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))){
				tc_simple_webview_fragment
						.loadUrl(tcApplication.getTCTencentWeibo()
								.getQuickAccessTokenUrl());
			}else if("WEIXIN".equals(getIntent().getStringExtra(BIND_TYPE))){
				initWXloginView();
			}
		} else {
			new AlertDialog.Builder(this)
					.setMessage("当前网络不可用，请稍后再尝试绑定")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
		// This returns true on every branch, including the no-network branch, where the dialog
		// finishes the activity.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
        if(ssoHandler!=null){
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	
	private void initWXloginView() {
		setContentView(R.layout.tc_weixin_login_layout);
		getTCActionBar().enableImmersiveMode(false);
		findViewById(R.id.tc_weixin_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		ImageView tc_weixin_app_logo = (ImageView) findViewById(R.id.tc_weixin_app_logo);
		tc_weixin_app_logo.setImageResource(getAppLogoResId());
		View tc_wx_login_btn = findViewById(R.id.tc_weixin_login_btn);
		tc_wx_login_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The half-transparent press state is restored only on ACTION_UP, so a cancelled
				// touch can leave the button dimmed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1.0f);
				}
				// Returning false lets the click listener still fire after the press-alpha effect.
				return false;
			}
		});
		tc_wx_login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Auth is started, and the subclass hook called, only when the check passes;
				// otherwise the tap does nothing here.
				if (tcApplication.getTCWeiXin()
						.isWeiXinInstalledOrSupport(tcApplication, true)) {
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
					onWeixinBindClicked();
				}
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every exit goes through finish(), so the down-up close animation applies to success,
		// failure, cancel and back alike.
		overridePendingTransition(R.anim.tc_activity_downup_close_enter,
				R.anim.tc_activity_downup_close_exit);
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void onWeixinBindClicked(){}
	
	/**
	 * Runs on a successful authorization; the progress dialog is still showing, so the subclass is
	 * expected to dismiss it, for example through doNormalSuccess.
	 */
	protected abstract void onBindSuccess();
	
	protected abstract int getAppLogoResId();
	
	protected void setProgressDialog(boolean showOrDismiss){
		if(showOrDismiss){
			getProgressDialog().show();
		}else{
			getProgressDialog().dismiss();
		}
	}
	
	private void showToast(boolean isSuccess){
		if(isSuccess){
			Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_success,weiboName), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_failed,weiboName), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * This class never calls this method; a subclass's onBindSuccess can use it to dismiss the
	 * progress dialog, return RESULT_OK, show the success toast and close.
	 */
	protected void doNormalSuccess(){
		setProgressDialog(false);
		setResult(RESULT_OK);
		showToast(true);
		finish();
	}
	
	/**
	 * Failure dismisses the progress dialog shown when the redirect was caught, returns
	 * RESULT_CANCELED and closes.
	 */
	protected void doNormalFailed(){
		setProgressDialog(false);
		setResult(RESULT_CANCELED);
		showToast(false);
		finish();
	}
	
	/**
     * SSO 授权实例
     */
    private SsoHandler ssoHandler;
    
}
