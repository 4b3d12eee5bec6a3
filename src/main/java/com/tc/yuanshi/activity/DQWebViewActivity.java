/*
 * Hosts a DQWebviewFragment and decides what it shows: a signed order-detail URL built from an
 * incoming data Uri, a URL passed as an extra, or, when neither gives a URL, a page picked by the
 * INTENT_KEY_DQWEB_TYPE extra. The fragment's init listener performs the first load. Its
 * DQWebEventListener callbacks then drive the action bar: title, back-button visibility, favourite
 * toggle, edit mode and share buttons. The fields url, detailId, detailName and shareWeiboText
 * carry state from those callbacks into later button clicks, into onActivityResult after the login
 * or bind screen returns, and into doWeiboShare. Back navigation is gated by isDisableBack and by
 * the fragment's own page state.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;
import com.tc.yuanshi.fragment.DQWebviewFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 网页容器：加载传入的链接，或按类型展示我的订单、优惠券、最近浏览、关于我们
 */
public class DQWebViewActivity extends DQActivity {

	// 用于判断是否可以调返回键
	private boolean isDisableBack;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; CALL_BIND_SINA
	 * is also the only case doWeiboShare acts on.
	 */
	private static final int CALL_BIND_SINA = 47;
	private static final int CALL_LOGIN_TO_FAV = 57;

	/**
	 * The int stored under this key is read again in several callbacks and in onResume, so each of
	 * them tracks the same page type. A missing extra reads as 0, which matches no case, and then
	 * nothing is loaded by type.
	 */
	public static final String INTENT_KEY_DQWEB_TYPE = "INTENT_KEY_DQWEB_TYPE";
	public static final int INTENT_KEY_DQWEB_TYPE_ORDER = 7;
	public static final int INTENT_KEY_DQWEB_TYPE_COUPON = 17;
	public static final int INTENT_KEY_DQWEB_TYPE_HISTORY = 27;
	public static final int INTENT_KEY_DQWEB_TYPE_ABOUTUS = 37;
	/**
	 * A non-empty value here is loaded directly and the type extra is ignored for the first load.
	 */
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	/**
	 * When true, onCreate records a screen event whose name includes the KEY_PUSH_TITLE extra.
	 */
	public static final String INTENT_KEY_IS_FROM_PUSH = "INTENT_KEY_IS_FROM_PUSH";

	// WebViewFragement
	private DQWebviewFragment webviewFragment;
	/**
	 * The page most recently assigned by onCreate or a reload helper. Share handlers read it when
	 * they are clicked, not when they are installed, so they share whatever URL was assigned last.
	 */
	private String url;

	// 收藏
	private String detailId;
	/**
	 * Set by detailInfo. They identify the product for the favourite lookup, doFav and the detail
	 * share texts; onNeedRepostFav does nothing while detailId is still null.
	 */
	private String detailName;

	// 分享
	private String shareWeiboText;

	
	/**
	 * Base for getOrderDetailUrl, which appends the signed query string.
	 */
	private static final String MY_ORDER_DETAIL_URL="http://api.travel.example/duoqu/orders/detail";
	/**
	 * Chooses the source URL, attaches the fragment and registers both listeners. Actual loading
	 * waits for the fragment's init callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);

		// Restyles the shared action bar for this screen: white background, with title and
		// right-hand text in dq_red.
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(getResources()
				.getColor(R.color.dq_red));
		getTCActionBar().tc_action_bar_right_text.setTextColor(getResources()
				.getColor(R.color.dq_red));
		// A data Uri takes precedence over INTENT_KEY_URL. Its last path segment is used as the
		// order number; for example, a Uri ending in /orders/12345 yields orderno "12345".
		Uri uri=getIntent().getData();
		if(null!=uri){
			String orderId=uri.getLastPathSegment();
			url=getOrderDetailUrl(orderId);
		}else{
			url = getIntent().getStringExtra(INTENT_KEY_URL);
		}
		// commitAllowingStateLoss does not throw if the activity state was already saved. The
		// transaction is only scheduled here, not run, which is why loading is deferred to the
		// init listener.
		webviewFragment = new DQWebviewFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.tc_simple_container, webviewFragment)
				.commitAllowingStateLoss();

		// The success and result arguments are ignored. Every path that loads a page starts from
		// this callback.
		webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				// With a URL already known, no title or right action is set here; the title comes
				// later from the setTitle callback.
				if (!TextUtils.isEmpty(url)) {
					webviewFragment.loadUrl(url);
					return;
				}
				switch (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0)) {
				case INTENT_KEY_DQWEB_TYPE_ORDER:
					getTCActionBar().setTitle("我的订单");
					// The refresh icon spins until onPageFinished clears its animation and shows a
					// toast for the order type.
					getTCActionBar().setRightAction(
							R.drawable.dq_action_bar_refresh, -7,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A full turn from 0 to 360 degrees around the view's centre
									// (0.5 of its own width and height), lasting 1000 ms and
									// restarting forever.
									RotateAnimation ra = new RotateAnimation(
											0.0f, 360.0f,
											Animation.RELATIVE_TO_SELF, 0.5f,
											Animation.RELATIVE_TO_SELF, 0.5f);
									ra.setDuration(1000);
									ra.setRepeatMode(Animation.RESTART);
									ra.setRepeatCount(Animation.INFINITE);
									getTCActionBar().tc_action_bar_right_btn
											.startAnimation(ra);
									webviewFragment.reload();
								}
							});
					reloadOrder();
					TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的订单打开数");
					break;
				case INTENT_KEY_DQWEB_TYPE_COUPON:
					getTCActionBar().setTitle("优惠券");
					getTCActionBar().setRightAction(
							R.drawable.dq_action_bar_information, -7,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(dqApplication,
											DQWebViewActivity.class)
											.putExtra("KEY_TC_TITLE", "帮助")
											.putExtra(
													INTENT_KEY_URL,
													"http://api.travel.example//duoqu/voucher/getmyvoucherinstruciton"));
								}
							});
					reloadCoupon();
					TCTrackAgent.onGoogleAgentScreen("优惠券列表展现数");
					break;
				case INTENT_KEY_DQWEB_TYPE_HISTORY:
					getTCActionBar().setTitle("最近浏览");
					// The toggle only flips when the page reports editing is available.
					// refreshEditBtn then turns the selected flag into edit mode and a label.
					getTCActionBar().setRightAction("编辑", -7,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (webviewFragment.isWebEditAvaliable()) {
										v.setSelected(!v.isSelected());
										refreshEditBtn();
									}
								}
							});
					repostHistory();
					TCTrackAgent.onGoogleAgentScreen("最近浏览列表页面");
					break;
				case INTENT_KEY_DQWEB_TYPE_ABOUTUS:
					getTCActionBar().setTitle("关于我们");
					// Stored in url as well, so any share handler installed later uses this page.
					url = "http://api.travel.example/duoqu/v4.0/aboutus/";
					webviewFragment.loadUrl(url);
					break;
				default:
					break;
				}
			}
		});

		webviewFragment
				.setDQWebEventListener(new DQWebviewFragment.DQWebEventListener() {
					@Override
					public void setTitle(String title) {
						getTCActionBar().setTitle(title);
						// For the order type, the refresh button stays visible only while the page
						// title is exactly "我的订单". Any other title hides it.
						if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_ORDER) {
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility("我的订单".equals(title) ? View.VISIBLE
											: View.GONE);
						}
					}

					@Override
					public void onPageFinished(boolean success) {
						// For the order type, every page finish stops the spinning icon and toasts
						// success or failure. Other types ignore this event.
						if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_ORDER) {
							getTCActionBar().tc_action_bar_right_btn
									.setAnimation(null);
							Toast.makeText(dqApplication,
									success ? "刷新成功" : "刷新失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void disableBack(boolean enable) {
						// The flag is the inverse of the argument. For example, disableBack(false)
						// sets isDisableBack to true, hides the left button, and makes onKeyDown
						// swallow the back key.
						isDisableBack = !enable;
						getTCActionBar().tc_action_bar_left_btn
								.setVisibility(enable ? View.VISIBLE
										: View.GONE);
					}

					@Override
					public void disableShareFav(boolean enable) {
						// Share (second button) and favourite (right button) are shown or hidden
						// together.
						if (enable) {
							getTCActionBar().tc_action_bar_right_second_btn
									.setVisibility(View.VISIBLE);
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility(View.VISIBLE);
						} else {
							getTCActionBar().tc_action_bar_right_second_btn
									.setVisibility(View.GONE);
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility(View.GONE);
						}
					}

					@Override
					public void onNeedRepostFilter() {
					}

					@Override
					public void disableFav(boolean enable) {
						if (enable) {
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility(View.VISIBLE);
						} else {
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility(View.GONE);
						}
					}

					@Override
					public void detailInfo(String id, String name) {
						// Stored in fields because the click handler, doFav and the login return
						// path in onActivityResult all read these values later.
						detailId = id;
						detailName = name;
						getTCActionBar().setRightAction(
								R.drawable.dq_titlebar_fav_bg, -7,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A logged-in user toggles the favourite at once.
										// Otherwise the login screen opens with CALL_LOGIN_TO_FAV,
										// and onActivityResult calls doFav only if a UID exists
										// afterwards.
										if (DQUserInfo
												.getUID(dqApplication) != null) {
											doFav();
										} else {
											startActivityForResult(new Intent(
													dqApplication,
													DQLoginActivity.class),
													CALL_LOGIN_TO_FAV);
											overridePendingTransition(
													R.anim.tc_activity_downup_open_enter,
													R.anim.tc_activity_downup_open_exit);
										}
									}
								});
						// The initial selected state comes from the favourite list's contains,
						// checked against a new DQProduct built from the same id and name with a
						// null third argument. doFav later uses this selected state to decide
						// whether to add or remove.
						DQData dqData = DQData.getInstance();
						getTCActionBar().tc_action_bar_right_btn
								.setSelected(dqData
										.getFavList()
										.contains(
												dqData.new DQProduct(detailId,
														detailName, null)));

						// Detail-page share: every channel shares the current url under
						// detailName, with the dq_icon resource as the thumbnail where one is
						// used.
						getTCActionBar().setRightSecondAction(
								R.drawable.dq_title_bar_share,
								-7,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getTCShareDialog(
												new TCActivity.TCShareListener() {
													@Override
													public void onWeixinTimeline() {
														// The share happens only when isTimeLineSupport
														// returns true, but the tracking event below fires
														// either way.
														if (dqApplication
																.getTCWeiXin()
																.isTimeLineSupport(
																		dqApplication,
																		true)) {
															// The final argument is false here and true in
															// onWeixin. Apart from the description text, that is
															// the only difference between the two calls.
															dqApplication
																	.getTCWeiXin()
																	.shareWebpage2WeiXin(
																			detailName,
																			"",
																			TCUtil.bitmap2Bytes(BitmapFactory
																					.decodeResource(
																							getResources(),
																							R.drawable.dq_icon)),
																			url,
																			false);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		detailName,
																		"分享",
																		"朋友圈");
													}

													@Override
													public void onWeixin() {
														if (dqApplication
																.getTCWeiXin()
																.isWeiXinInstalledOrSupport(
																		getApplicationContext(),
																		true)) {
															dqApplication
																	.getTCWeiXin()
																	.shareWebpage2WeiXin(
																			detailName,
																			detailName,
																			TCUtil.bitmap2Bytes(BitmapFactory
																					.decodeResource(
																							getResources(),
																							R.drawable.dq_icon)),
																			url,
																			true);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		detailName,
																		"分享",
																		"微信好友");
													}

													@Override
													public void onTencentWeibo() {
													}

													@Override
													public void onSinaWeibo() {
														// Positional arguments: 1 is the product name, 2 the
														// current url, 3 the app name, 4 the download link.
														shareWeiboText = String
																.format("%1$s。查看详情%2$s 。下载%3$sAPP猛戳：%4$s (分享来自@示例账号 )",
																		detailName,
																		url,
																		DQApplication.appName,
																		"http://a.app.qq.com/o/simple.jsp?pkgname=com.tc.yuanshi");
														// If already authorised, the text is sent now.
														// Otherwise the bind screen opens, and
														// onActivityResult sends the same stored text on
														// RESULT_OK.
														if (dqApplication
																.getTCSinaWeibo()
																.isAuthorised()) {
															doWeiboShare(DQWebViewActivity.CALL_BIND_SINA);
														} else {
															startActivityForResult(
																	new Intent(
																			dqApplication,
																			DQBindActivity.class)
																			.putExtra(
																					"BIND_TYPE",
																					"SINA"),
																	DQWebViewActivity.CALL_BIND_SINA);
															overridePendingTransition(
																	R.anim.tc_activity_downup_open_enter,
																	R.anim.tc_activity_downup_open_exit);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		detailName,
																		"分享",
																		"微博");
													}

													@Override
													public void onSMS() {

													}

													@Override
													public void onQQ() {
														// The result of the QQ share flow reaches this
														// listener through the forwarding in
														// onActivityResult. Only errors are shown to the
														// user.
														tcApplication
																.getTCQQ()
																.share2Friend(
																		DQWebViewActivity.this,
																		detailName,
																		detailName,
																		url,
																		dqApplication
																				.getShareIcon(),
																		new IUiListener() {
																			@Override
																			public void onComplete(
																					Object e) {

																			}

																			@Override
																			public void onError(
																					UiError e) {
																				Toast.makeText(
																						tcApplication,
																						e.errorMessage,
																						Toast.LENGTH_SHORT)
																						.show();
																			}

																			@Override
																			public void onCancel() {
																			}
																		});
														TCTrackAgent
																.onGoogleAgentEvent(
																		detailName,
																		"分享",
																		"qq");
													}

													@Override
													public void onMail() {
													}
												}).show();
									}
								});
					}

					@Override
					public void onNeedRepostHistory(boolean isFromSelf) {
						// Only the history type reacts. A change from elsewhere reloads the list,
						// while a change made by this page only refreshes the edit button.
						if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_HISTORY) {
							if (!isFromSelf) {
								repostHistory();
							} else {
								refreshEditBtn();
							}
						}
					}

					@Override
					public void onNeedRepostFav(boolean isFromSelf) {
						// Re-syncs the favourite icon after the favourite list changes, using the
						// same DQProduct lookup as detailInfo.
						if (detailId != null) {
							DQData dqData = DQData.getInstance();
							getTCActionBar().tc_action_bar_right_btn
									.setSelected(dqData.getFavList().contains(
											dqData.new DQProduct(detailId,
													detailName, null)));
						}
					}

					@Override
					public void showCouponHelp(boolean show) {
						// Showing installs the same help action as the coupon case, while hiding
						// only sets the right button to GONE.
						if (show) {
							getTCActionBar().setRightAction(
									R.drawable.dq_action_bar_information, -7,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startActivity(new Intent(
													dqApplication,
													DQWebViewActivity.class)
													.putExtra("KEY_TC_TITLE",
															"帮助")
													.putExtra(
															INTENT_KEY_URL,
															"http://api.travel.example//duoqu/voucher/getmyvoucherinstruciton"));
										}
									});
						} else {
							getTCActionBar().tc_action_bar_right_btn
									.setVisibility(View.GONE);
						}
					}

					@Override
					public void onSetWebEditAvaliable() {
						refreshEditBtn();
					}

					@Override
					public void showShareBtn4PK() {
						// Comparison-page share: fixed texts formatted with the app name, the
						// current url and the dq_icon thumbnail. Analytics events use the label
						// "pk".
						getTCActionBar().setRightSecondAction(
								R.drawable.dq_title_bar_share,
								-7,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getTCShareDialog(
												new TCActivity.TCShareListener() {
													@Override
													public void onWeixinTimeline() {
														if (dqApplication
																.getTCWeiXin()
																.isTimeLineSupport(
																		dqApplication,
																		true)) {
															dqApplication
																	.getTCWeiXin()
																	.shareWebpage2WeiXin(
																			String.format(
																					"我在%1$s发现了两款出境游商品推荐给你",
																					DQApplication.appName),
																			"",
																			TCUtil.bitmap2Bytes(BitmapFactory
																					.decodeResource(
																							getResources(),
																							R.drawable.dq_icon)),
																			url,
																			false);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"pk",
																		"分享",
																		"朋友圈");
													}

													@Override
													public void onWeixin() {
														if (dqApplication
																.getTCWeiXin()
																.isWeiXinInstalledOrSupport(
																		getApplicationContext(),
																		true)) {
															dqApplication
																	.getTCWeiXin()
																	.shareWebpage2WeiXin(
																			DQApplication.appName,
																			String.format(
																					"我在%1$s发现了两款出境游商品推荐给你",
																					DQApplication.appName),
																			TCUtil.bitmap2Bytes(BitmapFactory
																					.decodeResource(
																							getResources(),
																							R.drawable.dq_icon)),
																			url,
																			true);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"pk",
																		"分享",
																		"微信好友");
													}

													@Override
													public void onTencentWeibo() {
													}

													@Override
													public void onSinaWeibo() {
														shareWeiboText = String
																.format("我在#%1$s#发现了两款出境游商品推荐给你。查看详情%2$s 。下载%3$sAPP猛戳：%4$s (分享来自@示例账号 )",
																		DQApplication.appName,
																		url,
																		DQApplication.appName,
																		"http://a.app.qq.com/o/simple.jsp?pkgname=com.tc.yuanshi");
														if (dqApplication
																.getTCSinaWeibo()
																.isAuthorised()) {
															doWeiboShare(DQWebViewActivity.CALL_BIND_SINA);
														} else {
															startActivityForResult(
																	new Intent(
																			dqApplication,
																			DQBindActivity.class)
																			.putExtra(
																					"BIND_TYPE",
																					"SINA"),
																	DQWebViewActivity.CALL_BIND_SINA);
															overridePendingTransition(
																	R.anim.tc_activity_downup_open_enter,
																	R.anim.tc_activity_downup_open_exit);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"pk",
																		"分享",
																		"微博");
													}

													@Override
													public void onSMS() {

													}

													@Override
													public void onQQ() {
														tcApplication
																.getTCQQ()
																.share2Friend(
																		DQWebViewActivity.this,
																		String.format(
																				"我在%1$s发现了两款出境游商品推荐给你",
																				DQApplication.appName),
																		String.format(
																				"我在%1$s发现了两款出境游商品推荐给你",
																				DQApplication.appName),
																		url,
																		dqApplication
																				.getShareIcon(),
																		new IUiListener() {
																			@Override
																			public void onComplete(
																					Object e) {

																			}

																			@Override
																			public void onError(
																					UiError e) {
																				Toast.makeText(
																						tcApplication,
																						e.errorMessage,
																						Toast.LENGTH_SHORT)
																						.show();
																			}

																			@Override
																			public void onCancel() {
																			}
																		});
														TCTrackAgent
																.onGoogleAgentEvent(
																		"pk",
																		"分享",
																		"qq");
													}

													@Override
													public void onMail() {
													}
												}).show();
									}
								});
					}

					@Override
					public void showShareBtn(final String shareUrl,
							final String sharePengyouquanText,
							final String shareWeixinText,
							final String shareWeiboText,
							final String shareQQText, final String imageurl) {
						// Texts, link and image all come from the page. The shareWeiboText
						// parameter hides the field of the same name, so only the qualified
						// assignment below updates the field.
						getTCActionBar().setRightSecondAction(
								R.drawable.dq_title_bar_share,
								-7,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getTCShareDialog(
												new TCActivity.TCShareListener() {
													@Override
													public void onTencentWeibo() {
													}

													@Override
													public void onSinaWeibo() {
														// Must write the field, not the parameter, because
														// doWeiboShare and the bind return path read the
														// field.
														DQWebViewActivity.this.shareWeiboText = shareWeiboText;
														if (dqApplication
																.getTCSinaWeibo()
																.isAuthorised()) {
															doWeiboShare(DQWebViewActivity.CALL_BIND_SINA);
														} else {
															startActivityForResult(
																	new Intent(
																			dqApplication,
																			DQBindActivity.class)
																			.putExtra(
																					"BIND_TYPE",
																					"SINA"),
																	DQWebViewActivity.CALL_BIND_SINA);
															overridePendingTransition(
																	R.anim.tc_activity_downup_open_enter,
																	R.anim.tc_activity_downup_open_exit);
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"主题",
																		"分享",
																		"微博");
													}

													@Override
													public void onSMS() {
													}

													@Override
													public void onQQ() {
														tcApplication
																.getTCQQ()
																.share2Friend(
																		DQWebViewActivity.this,
																		shareQQText,
																		shareQQText,
																		shareUrl,
																		dqApplication
																				.getShareIcon(),
																		new IUiListener() {
																			@Override
																			public void onComplete(
																					Object e) {

																			}

																			@Override
																			public void onError(
																					UiError e) {
																				Toast.makeText(
																						tcApplication,
																						e.errorMessage,
																						Toast.LENGTH_SHORT)
																						.show();
																			}

																			@Override
																			public void onCancel() {
																			}
																		});
														TCTrackAgent
																.onGoogleAgentEvent(
																		"主题",
																		"分享",
																		"qq");
													}

													@Override
													public void onWeixinTimeline() {
														if (dqApplication
																.getTCWeiXin()
																.isTimeLineSupport(
																		dqApplication,
																		true)) {
															// The thumbnail is fetched off the main thread on
															// the app's own executor. An empty imageurl uses the
															// bundled dq_icon; otherwise the image is downloaded
															// and decoded. A null bitmap gives a toast instead
															// of a share.
															new AsyncTask<Void, Void, Bitmap>() {
																@Override
																protected void onPreExecute() {
																	getDQProgressDialog()
																			.show();
																}

																@Override
																protected Bitmap doInBackground(
																		Void... params) {
																	return TextUtils
																			.isEmpty(imageurl) ? BitmapFactory
																			.decodeResource(
																					getResources(),
																					R.drawable.dq_icon)
																			: decodeAndClose(TCNetUtil.httpGet2InputStream(
																							imageurl,
																							null,
																							false));
																}

																@Override
																protected void onPostExecute(
																		Bitmap bitmap) {
																	// Dismissed before the null check, so the dialog
																	// closes whether or not an image was obtained.
																	getDQProgressDialog()
																			.dismiss();
																	if (bitmap != null) {
																		dqApplication
																				.getTCWeiXin()
																				.shareWebpage2WeiXin(
																						sharePengyouquanText,
																						"",
																						TCUtil.bitmap2Bytes(bitmap),
																						shareUrl,
																						false);
																	} else {
																		Toast.makeText(
																				dqApplication,
																				"获取分享图片失败，请稍后重试",
																				Toast.LENGTH_SHORT)
																				.show();
																	}
																}
															}.executeOnExecutor(
																	DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,
																	new Void[] {});
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"主题",
																		"分享",
																		"朋友圈");
													}

													@Override
													public void onMail() {
													}

													@Override
													public void onWeixin() {
														if (dqApplication
																.getTCWeiXin()
																.isWeiXinInstalledOrSupport(
																		getApplicationContext(),
																		true)) {
															// Same image pipeline as the timeline share, but
															// shareWeixinText is used as both title and
															// description, and the final argument is true.
															new AsyncTask<Void, Void, Bitmap>() {
																@Override
																protected void onPreExecute() {
																	getDQProgressDialog()
																			.show();
																}

																@Override
																protected Bitmap doInBackground(
																		Void... params) {
																	return TextUtils
																			.isEmpty(imageurl) ? BitmapFactory
																			.decodeResource(
																					getResources(),
																					R.drawable.dq_icon)
																			: decodeAndClose(TCNetUtil.httpGet2InputStream(
																							imageurl,
																							null,
																							false));
																}

																@Override
																protected void onPostExecute(
																		Bitmap bitmap) {
																	getDQProgressDialog()
																			.dismiss();
																	if (bitmap != null) {
																		dqApplication
																				.getTCWeiXin()
																				.shareWebpage2WeiXin(
																						shareWeixinText,
																						shareWeixinText,
																						TCUtil.bitmap2Bytes(bitmap),
																						shareUrl,
																						true);
																	} else {
																		Toast.makeText(
																				dqApplication,
																				"获取分享图片失败，请稍后重试",
																				Toast.LENGTH_SHORT)
																				.show();
																	}
																}
															}.executeOnExecutor(
																	DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,
																	new Void[] {});
														}
														TCTrackAgent
																.onGoogleAgentEvent(
																		"主题",
																		"分享",
																		"微信好友");
													}
												}).show();
									}
								});
					}
				});

		// Only pushes tagged with INTENT_KEY_IS_FROM_PUSH produce this screen event, named "推送"
		// followed by the push title.
		if (getIntent().getBooleanExtra(INTENT_KEY_IS_FROM_PUSH, false)) {
			TCTrackAgent.onGoogleAgentScreen("推送"
					+ getIntent().getStringExtra("KEY_PUSH_TITLE"));
		}
	}

	/**
	 * The coupon list is reloaded every time the activity comes back to the foreground, so changes
	 * made on other screens show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_COUPON) {
			reloadCoupon();
		}
	}

	/**
	 * The bar's back button goes through onBackPressed, so it follows the same page rules as the
	 * system back.
	 */
	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftAction(R.drawable.dq_action_bar_back, -7,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the page has disabled back, the key is consumed here and never reaches
		// onBackPressed.
		if (isDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Order of checks: an order-check page blocks back entirely; otherwise web history is stepped
	 * back first. The activity closes only when there is no history and the fragment reports no
	 * empty-check need. If isNeedcheckEmpty is true with no history, back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (webviewFragment.isOrderCheckPage()) {
			return;
		}
		if (webviewFragment.canGoBack()) {
			webviewFragment.goBack();
		} else if (!webviewFragment.isNeedcheckEmpty()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded for every request code so the QQ share flow receives its result before the
		// local codes are handled.
		tcApplication.getTCQQ().onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CALL_BIND_SINA:
			// Only RESULT_OK sends the text prepared before the bind screen opened; a cancelled
			// bind sends nothing.
			if (resultCode == RESULT_OK) {
				doWeiboShare(requestCode);
			}
			break;
		case CALL_LOGIN_TO_FAV:
			// Re-checks the UID because the user may leave the login screen without logging in.
			if (DQUserInfo.getUID(dqApplication) != null) {
				doFav();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the right button's selected state as the current favourite status. A selected button
	 * removes the product, otherwise it is added. The selection is flipped afterwards, and a
	 * broadcast with event code 67 goes out on BROAD_CAST_FILTER.
	 */
	private void doFav() {
		DQData dqData = DQData.getInstance();
		if (getTCActionBar().tc_action_bar_right_btn.isSelected()) {
			dqData.removeInFavList(dqData.new DQProduct(detailId, detailName, null));
			Toast.makeText(tcApplication, "取消收藏，本商品已从“想买”删除",
					Toast.LENGTH_SHORT).show();
		} else {
			dqData.addInFavList(dqData.new DQProduct(detailId, detailName, null));
			Toast.makeText(tcApplication, "收藏成功，本商品已添加到“想买”",
					Toast.LENGTH_SHORT).show();
			// Tracking fires only when a favourite is added, not when one is removed.
			TCTrackAgent.onGoogleAgentEvent(detailName, "收藏");
		}
		getTCActionBar().tc_action_bar_right_btn
				.setSelected(!getTCActionBar().tc_action_bar_right_btn
						.isSelected());
		sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(
				"BROAD_CAST_EVENT_KEY", 67));
	}

	/**
	 * TreeMap keeps keys sorted, so the query is always built in the order appid, noncestr, sign,
	 * wxid.
	 */
	private void reloadOrder() {
		webviewFragment.clearHistory();
		Map<String, Object> params = new TreeMap<String, Object>();

		params.put("appid", "duoqu");
		params.put("wxid", DQUserInfo.getUID(dqApplication));
		params.put("noncestr", DQApplication.getNoncestr());
		// The sign is computed over the three entries present at this point (appid, wxid,
		// noncestr). It must be put after them and before the loop that builds the query.
		params.put("sign", DQApplication.getSign(params));
		url = "http://api.travel.example/duoqu/orders/my?";
		for (Map.Entry<String, Object> e : params.entrySet()) {
			url += (e.getKey() + "=" + e.getValue());
			url += "&";
		}
		// Drops the trailing '&' left by the loop; for example
		// "...my?appid=duoqu&noncestr=N&sign=S&wxid=W&" loses its last character. The map is never
		// empty here, so there is always one to drop.
		url = url.substring(0, url.length() - 1);
		webviewFragment.loadUrl(url);
	}

	private void reloadCoupon() {
		webviewFragment.clearHistory();
		// String concatenation turns a null UID into the text "null" in the query.
		url = "http://api.travel.example/duoqu/voucher/getMyVoucher?uid="
				+ DQUserInfo.getUID(dqApplication);
		webviewFragment.loadUrl(url);

	}

	/**
	 * Unlike the other pages, history is fetched with postUrl. The product ids travel in the
	 * request parameters as a JSON array built from the stored history. The edit button is reset
	 * afterwards.
	 */
	private void repostHistory() {
		webviewFragment.clearHistory();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appid", "duoqu");
		DQData dqData = DQData.getInstance();
		params.put("ids",
				dqData.productList2JSONArray(dqData.getHistory()));
		url = "http://api.travel.example/duoqu/v4.0/historylist";
		webviewFragment.postUrl(url, params);
		refreshEditBtn();
	}

	/**
	 * State table: editing available and text selected gives edit mode on with "完成"; available and
	 * not selected gives edit mode off with "编辑". Unavailable gives the disabled colour, edit mode
	 * off and "编辑", whatever the selected flag is.
	 */
	private void refreshEditBtn() {
		if (webviewFragment.isWebEditAvaliable()) {
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.dq_red));
			if (getTCActionBar().tc_action_bar_right_text.isSelected()) {
				webviewFragment.setWebEditMode(true);
				getTCActionBar().tc_action_bar_right_text.setText("完成");
			} else {
				webviewFragment.setWebEditMode(false);
				getTCActionBar().tc_action_bar_right_text.setText("编辑");
			}
		} else {
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.dq_red_disable));
			webviewFragment.setWebEditMode(false);
			getTCActionBar().tc_action_bar_right_text.setText("编辑");
		}
	}

	/**
	 * Shows the sending notification, then sends the stored shareWeiboText with the share picture
	 * and coordinates 0.0, 0.0. The callback replaces the notification with a success or failure
	 * one.
	 */
	private void doWeiboShare(final int callType) {
		dqApplication.showSendingNotification();
		switch (callType) {
		case CALL_BIND_SINA:
			dqApplication.getTCSinaWeibo().sendWeibo(
					shareWeiboText, false, 0.0, 0.0,
					dqApplication.getSharePic(), new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object result) {
							if (success) {
								dqApplication.showSendSuccessNotification();
							} else {
								dqApplication
										.showSendFailedNotification(false);
							}
						}
					});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same signing scheme as reloadOrder: the sign covers appid, orderno and noncestr, and the
	 * sorted keys give the order appid, noncestr, orderno, sign.
	 */
	private String getOrderDetailUrl(String orderId){
		String orderDetailUrl;
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("appid", "duoqu");
		params.put("orderno", orderId);
		params.put("noncestr", DQApplication.getNoncestr());
		params.put("sign", DQApplication.getSign(params));
		orderDetailUrl=MY_ORDER_DETAIL_URL+"?";
		for (Map.Entry<String, Object> e : params.entrySet()) {
			orderDetailUrl += (e.getKey() + "=" + e.getValue());
			orderDetailUrl += "&";
		}
		orderDetailUrl = orderDetailUrl.substring(0, orderDetailUrl.length() - 1);
		return orderDetailUrl;
	}
	
	/** Decodes a share image and closes its stream, so its connection is not left open. */
	private static Bitmap decodeAndClose(InputStream in) {
		// A null stream is allowed by try-with-resources and is simply not closed. If close throws
		// after a successful decode, the decoded bitmap is discarded and null is returned, which
		// triggers the failure toast.
		try (InputStream stream = in) {
			return BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
