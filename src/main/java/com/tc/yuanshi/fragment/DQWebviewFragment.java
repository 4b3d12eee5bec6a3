package com.tc.yuanshi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.net.TCNetUtil;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQProgressDialog;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-page flags below are set by bridge actions, read by the public query methods and reset
 * together in clearHistory, so one fragment can move between pages without keeping stale state.
 */
public class DQWebviewFragment extends TCWebViewFragment {

    public static final String PRODUCT_URL = "http://b2b.example/duoqu/v4.0/productdetail?id=%1$s";
    /**
     * Request code handed to getPicFromLib by the duoquUploadImage action; onActivityResult
     * ignores any result that carries a different code.
     */
    private static final int CALL_PICK_PIC_FROM_LIB = 7;
    /**
     * Created and registered on the host activity in onCreateView; onDestroyView unregisters it
     * and sets it back to null.
     */
    private BroadcastReceiver dqBroadcastReceiver;
    /**
     * Holds the boolean data of the last duoquEditAvailable action; clearHistory resets it to
     * false.
     */
    private boolean isWebEditAvaliable;
    /**
     * When event 17 arrives and this is non-null, the URL is opened and then cleared; when it is
     * null, event 17 pushes the user id to the page instead.
     */
    private String urlAfterLogin;
    /**
     * May be null until setDQWebEventListener is called, so every call through it is guarded.
     */
    private DQWebEventListener webEventListener;
    /**
     * True while the last setOrderNo action carried non-empty data; isOrderCheckPage then shows a
     * confirmation dialog.
     */
    private boolean isOrderCheckPage;
    /**
     * True only after a needCheckIsEmpty action whose data is YES in any case; isNeedcheckEmpty
     * uses it to call the page's checkIsEmpty.
     */
    private boolean needCheckIsEmpty;
    /**
     * Set just before this fragment broadcasts event 67, passed to onNeedRepostFav when that
     * broadcast comes back, then reset, so the listener can tell this page's own changes from
     * those of other receivers on the same filter.
     */
    private boolean onNeedRepostFavIsFromSelf;
    /**
     * Same pattern as the favourites flag, but for event 77 and onNeedRepostHistory.
     */
    private boolean onNeedRepostHistoryIsFromSelf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // The base class builds the layout; its loading view is hidden because page loads show the
        // DQProgressDialog instead, from onPageStarted.
        showLoadingView(false);

        // Dispatches on the BROAD_CAST_EVENT_KEY extra; a missing extra reads as 0 and, like
        // events 7, 27 and 37 that this fragment only sends, falls to the default case.
        dqBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
                switch (event) {
                    // Event 77 follows a history change; the flag is read once and cleared, so a
                    // later broadcast from elsewhere reports false.
                    case 77:
                        if (webEventListener != null) {
                            webEventListener.onNeedRepostHistory(onNeedRepostHistoryIsFromSelf);
                        }
                        onNeedRepostHistoryIsFromSelf = false;
                        break;
                    // Event 47 is broadcast after duoquClearFilter has reset the shared filter to
                    // its defaults.
                    case 47:
                        if (webEventListener != null) {
                            webEventListener.onNeedRepostFilter();
                        }
                        break;
                    case 67:
                        if (webEventListener != null) {
                            webEventListener.onNeedRepostFav(onNeedRepostFavIsFromSelf);
                        }
                        onNeedRepostFavIsFromSelf = false;
                        break;
                    // Event 17 either opens the pending URL, with the same open_new_window rule
                    // used in shouldOverrideUrlLoading, or sends setuserid with the current user
                    // id.
                    case 17:
                        if (urlAfterLogin != null) {
                            if (urlAfterLogin.startsWith("http") && urlAfterLogin.contains("open_new_window=") && !urlAfterLogin.contains("open_new_window=false")) {
                                Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                                intentToNewWindow.putExtra("WEBVIEW_URL", urlAfterLogin);
                                startActivity(intentToNewWindow);
                            } else {
                                loadUrl(urlAfterLogin);
                            }
                            urlAfterLogin = null;
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "setuserid");
                                // The uid may be null; org.json drops a key whose value is put as
                                // null, so the page then gets setuserid with no data field.
                                String uid = DQUserInfo.getUID(getHostActivity().tcApplication);
                                jsonObject.put("data", uid);
                                try {
                                    // Base64.URL_SAFE emits '-' and '_'; swapping them back yields
                                    // the standard alphabet, so a chunk such as ab-_ becomes ab+/.
                                    // NO_WRAP keeps the output on one line, and Base64 has no
                                    // quote characters, so it fits inside the single-quoted
                                    // JavaScript literal.
                                    byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                    String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Event 57 follows a change to the comparison list; reloadPK sends the updated
                    // list to the page.
                    case 57:
                        reloadPK();
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered on the host activity rather than the fragment; this must stay paired with the
        // unregister in onDestroyView or the receiver outlives the view.
        getHostActivity().registerReceiver(dqBroadcastReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));
        setTCWebViewClient(new TCWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")) {
                    Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                    intentToNewWindow.putExtra("WEBVIEW_URL", url);
                    startActivity(intentToNewWindow);
                    return true;
                } else if (url.startsWith("tel:")) {
                    // The number is the text after tel:, so tel:123 asks to call 123; the call
                    // only starts from the dialog's positive button.
                    final String finalTelNumber = url.split("tel:")[1];
                    new AlertDialog.Builder(getHostActivity()).setTitle("工作时间：每天9:30-18:30")
                            .setMessage("呼叫" + finalTelNumber + "吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getHostActivity().call(true, finalTelNumber);
                        }
                    }).show();
                    return true;
                } else if (url.startsWith("app://callNumber/")) {
                    final String finalTelNumber = url.split("app://callNumber/")[1];
                    new AlertDialog.Builder(getHostActivity()).setMessage("您要呼叫" + finalTelNumber + "吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getHostActivity().call(true, finalTelNumber);
                        }
                    }).show();
                    TCTrackAgent.onFlurryEvent("POIInfoPhoneNumber");
                    return true;
                } else if (url.startsWith("app://setTopBarText/")) {
                    String title = "";
                    try {
                        title = url.split("app://setTopBarText/")[1];
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (webEventListener != null) {
                        webEventListener.setTitle(title);
                    }
                    return true;
                } else if (url.startsWith("app://openUrl/")) {
                    Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                    String urlNative = url.split("app://openUrl/")[1];
                    try {
                        urlNative = URLDecoder.decode(urlNative, "UTF-8");
                        intentToNewWindow.putExtra("WEBVIEW_URL", urlNative);
                        startActivity(intentToNewWindow);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("app://flurry/")) {
                    String completeLeftString = url.split("app://flurry/")[1];
                    String arr[] = completeLeftString.split("/");
                    String eventId = arr[0];
                    // remaining path segments are key/value pairs; a last key without a value is dropped
                    Map<String, String> map = new HashMap<String, String>();
                    for (int i = 1; i + 1 < arr.length; i++) {
                        map.put(arr[i++], arr[i]);
                    }
                    TCTrackAgent.onFlurryEvent(eventId, map);
                    return true;
                } else if (url.startsWith("app://product/")) {
                    String productId = url.split("app://product/")[1];
                    Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                    productId = String.format(PRODUCT_URL, productId);
                    intentToNewWindow.putExtra("WEBVIEW_URL", productId);
                    startActivity(intentToNewWindow);
                    return true;
                } else if (url.startsWith("tcapp://")) {
                    URI uri = URI.create(url);
                    String host = uri.getHost();
                    // The host is matched without regard to case; this one only asks the page to
                    // run TCJsBridge.fetchMessages.
                    if (host.equalsIgnoreCase("message.for.app")) {
                        view.loadUrl("javascript:TCJsBridge.fetchMessages();");
                        return true;
                    } else if (host.equalsIgnoreCase("result.to.app")) {
                        // second path part is a Base64, URL-encoded JSON array of actions
                        String path = uri.getPath();
                        // The leading slash is removed and only the part after the first & is
                        // decoded: /x&W10= splits into [x, W10=], and W10= decodes to [], an empty
                        // action list.
                        path = path.substring(1);
                        String[] actions = path.split("&");
                        // One try block wraps the whole loop, so a JSONException in any action
                        // skips the actions after it, and the URL is still consumed by the return
                        // below.
                        try {
                            String actionJson = new String(Base64.decode(actions[1], Base64.DEFAULT), "UTF-8");
                            actionJson = URLDecoder.decode(actionJson, "UTF-8");
                            final JSONArray jsonArray = new JSONArray(actionJson);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String action = object.getString("action");
                                if ("wxpay".equalsIgnoreCase(action)) {
                                    // Payment starts only if WeChat is installed or supported;
                                    // otherwise a dialog offers to install it.
                                    if (getHostActivity().tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getHostActivity(), true)) {
                                        JSONObject data = object.getJSONObject("data");
                                        getHostActivity().tcApplication.getTCWeiXin().callWeiXinPay(data.getString("appid"), data.getString("noncestr"), data.getString("package"),
                                                data.getString("partnerid"), data.getString("prepayid"), data.getString("sign"), data.getString("timestamp"));
                                        // The listener is set on WXPayEntryActivity after the pay
                                        // call and maps the returned TCPayStatus through
                                        // refreshByPayStatus.
                                        WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
                                            @Override
                                            public void onTCStatus(boolean success, Object userData) {
                                                TCPayStatus status = (TCPayStatus) userData;
                                                refreshByPayStatus(status);
                                            }
                                        });
                                    } else {
                                        new AlertDialog.Builder(getHostActivity()).setMessage("当前手机未安装微信，是否前去安装").setNegativeButton("不安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining the install navigates the WebView back,
                                                // as a cancelled payment does.
                                                goBack();
                                            }
                                        }).setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opens the store's detail page for the WeChat
                                                // package; NEW_TASK lets the market app start
                                                // outside this task.
                                                String mAddress = "market://details?id=com.tencent.mm";
                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                marketIntent.setData(Uri.parse(mAddress));
                                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(marketIntent);
                                            }
                                        }).show();
                                    }
                                } else if ("alipay_mobile".equalsIgnoreCase(action)) {
                                    // The Handler is bound to the thread running
                                    // shouldOverrideUrlLoading, so the result is handled there;
                                    // only what == 1, the code set by the pay thread, is acted on.
                                    Handler mHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            switch (msg.what) {
                                                case 1: {
                                                    TCAlipayResult alipayResult = new TCAlipayResult((String) msg.obj);
                                                    refreshByPayStatus(alipayResult.getResult());
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                        }
                                    };
                                    final String orderString = object.getString("data");
                                    // PayTask.pay blocks until the payment flow ends, so it runs
                                    // on its own thread and posts the raw result string back
                                    // through the handler.
                                    Thread payThread = new Thread() {
                                        @Override
                                        public void run() {
                                            PayTask aliPay = new PayTask(getHostActivity());
                                            String result = aliPay.pay(orderString);
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            mHandler.sendMessage(msg);
                                        }
                                    };
                                    payThread.start();
                                } else if ("myorders".equalsIgnoreCase(action)) {
                                    // Event 7 is the same broadcast the confirm button in
                                    // isOrderCheckPage sends.
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
                                } else if ("getuserid".equalsIgnoreCase(action)) {
                                    // Three outcomes: a known uid is sent back; with no uid and
                                    // data false, setuserid goes back with no data; with no uid
                                    // and any other data, the login screen opens.
                                    String uid = DQUserInfo.getUID(getHostActivity().tcApplication);
                                    String data = object.getString("data");
                                    if (uid != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", "setuserid");
                                            jsonObject.put("data", uid);
                                            try {
                                                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (data.equals("false")) {
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("action", "setuserid");
                                                try {
                                                    byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                    String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Clearing the pending URL makes the event 17 handler
                                            // push the user id rather than open a page.
                                            urlAfterLogin = null;
                                            startActivity(new Intent(getHostActivity().getApplicationContext(), DQLoginActivity.class));
                                            getHostActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                                        }

                                    }
                                } else if ("backToDetail".equalsIgnoreCase(action)) {
                                    getHostActivity().finish();
                                } else if ("disableBack".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        String data = object.optString("data");
                                        if (data != null) {
                                            if ("NO".equalsIgnoreCase(data)) {
                                                webEventListener.disableBack(true);
                                            } else {
                                                webEventListener.disableBack(false);
                                            }
                                        } else {
                                            webEventListener.disableBack(false);
                                        }
                                    }
                                } else if ("setTopBarText".equalsIgnoreCase(action)) {
                                    // The title is shown as given, and only exact matches on three
                                    // fixed titles have side effects: two toggle the coupon help
                                    // button and the third clears history and per-page state.
                                    if (webEventListener != null) {
                                        String text = object.getString("data");
                                        webEventListener.setTitle(text);
                                        if ("使用优惠券".equals(text)) {
                                            webEventListener.showCouponHelp(true);
                                        } else if ("填写订单".equals(text)) {
                                            webEventListener.showCouponHelp(false);
                                        } else if ("我的订单".equals(text)) {
                                            clearHistory();
                                        }
                                    }
                                } else if ("duquSetTitle".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        webEventListener.setTitle(object.getString("data"));
                                    }
                                } else if ("duoquHideShareFavorBtn".equalsIgnoreCase(action)) {
                                    // The Hide actions pass false and the Show actions pass true
                                    // to disableShareFav and disableFav.
                                    if (webEventListener != null) {
                                        webEventListener.disableShareFav(false);
                                    }
                                } else if ("duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        webEventListener.disableShareFav(true);
                                    }
                                } else if ("duoquHideFavorBtn".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        webEventListener.disableFav(false);
                                    }
                                } else if ("duoquShowFavorBtn".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        webEventListener.disableFav(true);
                                    }
                                } else if ("duoquShowAlert".equalsIgnoreCase(action)) {
                                    // optString gives empty strings for missing fields; the single
                                    // button has no listener and only closes the dialog.
                                    String title = object.optString("title");
                                    String cancel = object.optString("cancel");
                                    String content = object.optString("content");
                                    new AlertDialog.Builder(getHostActivity()).setTitle(title).setMessage(content).setNegativeButton(cancel, null).show();
                                } else if ("gaTrack".equalsIgnoreCase(action)) {
                                    // The data field is itself a JSON string, parsed again:
                                    // {"messages":[{"category":"c","action":"a"},{"pageview":"p"}]}
                                    // logs one event and one screen view; entries with neither key
                                    // are skipped.
                                    JSONObject dataObject = new JSONObject(object.getString("data"));
                                    JSONArray gaJsonArray = dataObject.getJSONArray("messages");
                                    for (int i1 = 0; i1 < gaJsonArray.length(); i1++) {
                                        JSONObject gaJsonObject = gaJsonArray.getJSONObject(i1);
                                        if (gaJsonObject.has("category")) {
                                            TCTrackAgent.onGoogleAgentEvent(gaJsonObject.getString("category"), gaJsonObject.optString("action"), gaJsonObject.optString("label"));
                                        } else if (gaJsonObject.has("pageview")) {
                                            TCTrackAgent.onGoogleAgentScreen(gaJsonObject.getString("pageview"));
                                        }
                                    }
                                    // A non-empty callback is echoed back to the page as the
                                    // action name once all messages are logged.
                                    String callback = dataObject.optString("callback");
                                    if (!TextUtils.isEmpty(callback)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", callback);
                                            try {
                                                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if ("duoquNotifyProductId".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        // Both id and name are required; a missing one throws and
                                        // ends processing of the remaining actions.
                                        webEventListener.detailInfo(object.getString("id"), object.getString("name"));
                                    }
                                } else if ("getloginstatus".equalsIgnoreCase(action)) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "setloginstatus");
                                        // The status is sent as the string true or false,
                                        // depending only on whether a uid is stored.
                                        jsonObject.put("data", DQUserInfo.getUID(getHostActivity().tcApplication) == null ? "false" : "true");
                                        try {
                                            byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                            String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                            loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if ("setOrderNo".equalsIgnoreCase(action)) {
                                    // Any non-empty data marks an order page; an empty or missing
                                    // value clears the mark.
                                    isOrderCheckPage = !TextUtils.isEmpty(object.optString("data"));
                                } else if ("needCheckIsEmpty".equalsIgnoreCase(action)) {
                                    // Only YES, in any case, turns the check on; every other value
                                    // turns it off.
                                    String data = object.optString("data");
                                    if (data != null) {
                                        if ("YES".equalsIgnoreCase(data)) {
                                            needCheckIsEmpty = true;
                                        } else {
                                            needCheckIsEmpty = false;
                                        }
                                    } else {
                                        needCheckIsEmpty = false;
                                    }
                                } else if ("showDoNotQuitAlert".equalsIgnoreCase(action)) {
                                    // YES asks for confirmation before finishing the activity; any
                                    // other value finishes it at once.
                                    String data = object.optString("data");
                                    if (data != null) {
                                        if ("YES".equalsIgnoreCase(data)) {
                                            getHostActivity().getAlertDialogBuilder(true, null, true, Html.fromHtml("您的订单尚未提交<br>返回将放弃填写")).setNegativeButton("继续填写", null)
                                                    .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            getHostActivity().finish();
                                                        }
                                                    }).show();
                                        } else {
                                            getHostActivity().finish();
                                        }
                                    } else {
                                        getHostActivity().finish();
                                    }
                                } else if ("duoquGetPK".equalsIgnoreCase(action)) {
                                    reloadPK();
                                } else if ("duoquToPKTab".equalsIgnoreCase(action)) {
                                    // Event 27 is broadcast for other receivers; this fragment's
                                    // receiver ignores it.
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 27));
                                } else if ("duoquClearFilter".equalsIgnoreCase(action)) {
                                    // The shared filter is reset before the broadcast, so
                                    // receivers of event 47 already see the defaults.
                                    DQData.getInstance().getDQFilter().loadDefault();
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 47));
                                } else if ("duoquAddPK".equalsIgnoreCase(action)) {
                                    DQData dqData = DQData.getInstance();
                                    // The product is built from the whole action object; event 57
                                    // then reaches this fragment's receiver, which sends the new
                                    // list back through reloadPK.
                                    DQData.DQProduct product = dqData.new DQProduct(object);
                                    dqData.addInPKList(product);
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 57));
                                } else if ("duoquRemovePK".equalsIgnoreCase(action)) {
                                    DQData dqData = DQData.getInstance();
                                    DQData.DQProduct product = dqData.new DQProduct(object);
                                    dqData.removeInPKList(product);
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 57));
                                } else if ("duoquAlert".equalsIgnoreCase(action)) {
                                    // Either button object may be missing; a button object without
                                    // a title throws and ends processing. A click reports that
                                    // button's callback through duoquAlertOnClick.
                                    final JSONObject leftJsonObject = object.optJSONObject("leftButton");
                                    final JSONObject rightJsonObject = object.optJSONObject("rightButton");
                                    new AlertDialog.Builder(getHostActivity()).setMessage(object.optString("content"))
                                            .setNegativeButton(leftJsonObject == null ? null : leftJsonObject.getString("title"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject();
                                                        jsonObject.put("action", "duoquAlertOnClick");
                                                        jsonObject.put("callback", leftJsonObject.optString("callback"));
                                                        try {
                                                            byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                            String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                            loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).setPositiveButton(rightJsonObject == null ? null : rightJsonObject.getString("title"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("action", "duoquAlertOnClick");
                                                jsonObject.put("callback", rightJsonObject.optString("callback"));
                                                try {
                                                    byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                    String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).show();
                                } else if ("duoquPageBack".equalsIgnoreCase(action)) {
                                    getHostActivity().finish();
                                } else if ("duoquAddFavorites".equalsIgnoreCase(action)) {
                                    // Products are built from ids alone; the flag is set before
                                    // the broadcast so this fragment's receiver reports the change
                                    // as its own.
                                    JSONArray idsJsonArray = object.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int i1 = 0; i1 < idsJsonArray.length(); i1++) {
                                        DQData.DQProduct product = dqData.new DQProduct(idsJsonArray.getString(i1), null, null);
                                        dqData.addInFavList(product);
                                    }
                                    onNeedRepostFavIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 67));
                                } else if ("duoquRemoveFavorites".equalsIgnoreCase(action)) {
                                    JSONArray idsJsonArray = object.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int i1 = 0; i1 < idsJsonArray.length(); i1++) {
                                        DQData.DQProduct product = dqData.new DQProduct(idsJsonArray.getString(i1), null, null);
                                        dqData.removeInFavList(product);
                                    }
                                    onNeedRepostFavIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 67));
                                } else if ("duoquAddHistory".equalsIgnoreCase(action)) {
                                    DQData dqData = DQData.getInstance();
                                    // Adding history uses the full action object, while removal
                                    // below uses only the ids in its id array.
                                    DQData.DQProduct product = dqData.new DQProduct(object);
                                    dqData.addInHistory(product);
                                    onNeedRepostHistoryIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 77));
                                } else if ("duoquRemoveHistory".equalsIgnoreCase(action)) {
                                    JSONArray idsJsonArray = object.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int i1 = 0; i1 < idsJsonArray.length(); i1++) {
                                        DQData.DQProduct product = dqData.new DQProduct(idsJsonArray.getString(i1), null, null);
                                        dqData.removeInHistory(product);
                                    }
                                    onNeedRepostHistoryIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 77));
                                } else if ("duoquShouldRefresh".equalsIgnoreCase(action)) {
                                    // getBoolean requires a data field; reload happens only when
                                    // it is true.
                                    if (object.getBoolean("data")) {
                                        reload();
                                    }
                                } else if ("duoquToHomeTab".equalsIgnoreCase(action)) {
                                    // Event 37 is for other receivers; this fragment does not
                                    // handle it.
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 37));
                                } else if ("duoquEditAvailable".equalsIgnoreCase(action)) {
                                    // The listener is told after the flag is stored, so it can
                                    // read the new value through isWebEditAvaliable.
                                    isWebEditAvaliable = object.getBoolean("data");
                                    if (webEventListener != null) {
                                        webEventListener.onSetWebEditAvaliable();
                                    }
                                } else if ("duoquShowShareBtn".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        webEventListener.showShareBtn4PK();
                                    }
                                } else if ("duoquShareSettings".equalsIgnoreCase(action)) {
                                    if (webEventListener != null) {
                                        // The url, pengyouquan, weixin, weibo and qq fields are
                                        // required; imageurl is optional and defaults to an empty
                                        // string.
                                        webEventListener.showShareBtn(object.getString("url"), object.getString("pengyouquan"), object.getString("weixin"),
                                                object.getString("weibo"), object.getString("qq"), object.optString("imageurl"));
                                    }
                                } else if ("duoquCheckMiaoshaAlarm".equalsIgnoreCase(action)) {
                                    // Without the application's dqService nothing happens and the
                                    // page gets no reply.
                                    if ((((DQApplication) getHostActivity().tcApplication).dqService != null)) {
                                        try {
                                            String id = object.getString("id");
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", "duoquCheckMiaoshaAlarm");
                                            jsonObject.put("exists", (((DQApplication) getHostActivity().tcApplication).dqService.checkAlarmId(id)));
                                            jsonObject.put("id", id);
                                            try {
                                                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else if ("duoquMiaoshaAlarm".equalsIgnoreCase(action)) {
                                    if ((((DQApplication) getHostActivity().tcApplication).dqService != null)) {
                                        // The start time defaults to 0 when data is missing. The
                                        // reply with errCode 0 is sent before the alarm is added
                                        // or removed, so it does not reflect the outcome of that
                                        // step.
                                        long startTime = object.optLong("data");
                                        String id = object.getString("id");
                                        boolean cancel = object.getBoolean("cancel");
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", "duoquMiaoshaAlarmResult");
                                            jsonObject.put("errCode", 0);
                                            jsonObject.put("id", id);
                                            jsonObject.put("cancel", cancel);
                                            try {
                                                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (cancel) {
                                            ((DQApplication) getHostActivity().tcApplication).dqService.removeAlarm(id);
                                            Toast.makeText(getHostActivity().tcApplication, "取消提醒成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            ((DQApplication) getHostActivity().tcApplication).dqService.addAlarm(id, startTime);
                                            new AlertDialog.Builder(getHostActivity()).setMessage("设置成功，将在开抢前2分钟提醒").setPositiveButton("好哒！", null).show();
                                        }
                                    }

                                } else if ("duoquUploadImage".equalsIgnoreCase(action)) {
                                    // The picked image comes back in onActivityResult with the
                                    // CALL_PICK_PIC_FROM_LIB request code.
                                    getPicFromLib(CALL_PICK_PIC_FROM_LIB);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } else if (url.startsWith("mqqwpa://im/chat")) {
                    try {
                        // getApplicationInfo throws NameNotFoundException when QQ is not
                        // installed, which shows a dialog instead of starting the chat.
                        getHostActivity().getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(getHostActivity()).setMessage("抱歉，您尚未安装QQ，无法发起对话").setPositiveButton("好，知道了", null).show();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The host must be a DQActivity; the shared progress dialog is cancelable during
                // page loads but not during image upload.
                DQProgressDialog dqProgressDialog = ((DQActivity) getHostActivity()).getDQProgressDialog();
                dqProgressDialog.setCancelable(true);
                dqProgressDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors dismiss the progress dialog and report a failed load to the listener.
                super.onReceivedError(view, errorCode, description, failingUrl);
                ((DQActivity) getHostActivity()).getDQProgressDialog().dismiss();
                if (webEventListener != null) {
                    webEventListener.onPageFinished(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The host may already be gone when a load finishes, so the dialog is only
                // dismissed while it is attached.
                if (getHostActivity() != null) {
                    ((DQActivity) getHostActivity()).getDQProgressDialog().dismiss();
                }
                if (webEventListener != null) {
                    webEventListener.onPageFinished(true);
                }
            }

        });

        // Alerts from page script get the default WebChromeClient handling.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALL_PICK_PIC_FROM_LIB) {
            if (resultCode == Activity.RESULT_OK) {
                // The image is copied to a time-based cache path and compressed there before
                // upload; that path is the task's only parameter.
                String pic = getHostActivity().tcApplication.getAppCachePicByTime();
                getHostActivity().getPicFromIntent(data, pic);
                TCUtil.compressPic2NetSize(pic);
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        // Not cancelable during upload, so the user cannot dismiss the dialog
                        // while the request is in flight.
                        DQProgressDialog progressDialog = ((DQActivity) getHostActivity()).getDQProgressDialog();
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        // Uploads the file as a multipart field named pic, then deletes the local
                        // copy whether or not the upload worked.
                        parameters.put("pic", new FileBody(new File(params[0])));
                        String result = TCNetUtil.httpPost2String("http://b2b.example/duoqu/kouhongkong/uploadimage", parameters, true);
                        TCUtil.deleteFile(params[0]);
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Returns the path field, or an empty string when the response
                                // lacks it; null only when there is no response or it is not JSON.
                                return jsonObject.optString("path");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        DQProgressDialog progressDialog = ((DQActivity) getHostActivity()).getDQProgressDialog();
                        // Restores the cancelable state used for page loads before dismissing.
                        progressDialog.setCancelable(true);
                        progressDialog.dismiss();
                        // The page always gets a duoquUploadImageResult: success true with the
                        // path, or success false with an empty path.
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "duoquUploadImageResult");
                                jsonObject.put("success", true);
                                jsonObject.put("path", result);
                                try {
                                    byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                    String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "duoquUploadImageResult");
                                jsonObject.put("success", false);
                                jsonObject.put("path", "");
                                try {
                                    byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                                    String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, pic);

            } else {
                // A cancelled or failed pick also answers with success false, so the page is not
                // left waiting.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "duoquUploadImageResult");
                    jsonObject.put("success", false);
                    jsonObject.put("path", "");
                    try {
                        byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                        String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                        loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The null check and reset mean a second call does not try to unregister again.
        if (dqBroadcastReceiver != null) {
            getHostActivity().unregisterReceiver(dqBroadcastReceiver);
            dqBroadcastReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Besides the WebView history, resets every per-page flag and the pending URL, so the next
     * page starts from defaults.
     */
    @Override
    public void clearHistory() {
        super.clearHistory();
        urlAfterLogin = null;
        isOrderCheckPage = false;
        needCheckIsEmpty = false;
        onNeedRepostFavIsFromSelf = false;
        onNeedRepostHistoryIsFromSelf = false;
        isWebEditAvaliable = false;
    }

    /**
     * Shows a confirmation when on an order page and returns the flag, so the caller knows whether
     * the dialog is now up; the confirm button broadcasts event 7.
     */
    public boolean isOrderCheckPage() {
        if (isOrderCheckPage) {
            getHostActivity().getAlertDialogBuilder(true, null, true, Html.fromHtml("马上就要预订成功了<br>确定要退出吗？")).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
                        }
                    }).show();
        }
        return isOrderCheckPage;
    }

    /**
     * When the check is on, asks the page to run checkIsEmpty and returns true; the page's own
     * response is not awaited here.
     */
    public boolean isNeedcheckEmpty() {
        if (needCheckIsEmpty) {
            loadUrl("javascript:checkIsEmpty()");
        }
        return needCheckIsEmpty;
    }

    /**
     * Sends duoquChangeToEditMode with data as the string true or false, not a JSON boolean.
     */
    public void setWebEditMode(boolean isEdit) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "duoquChangeToEditMode");
            jsonObject.put("data", isEdit ? "true" : "false");
            try {
                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isWebEditAvaliable() {
        return isWebEditAvaliable;
    }

    /**
     * Sends the whole comparison list as duoquGetPKResult, with errCode as the string 0.
     */
    private void reloadPK() {
        DQData dqData = DQData.getInstance();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "duoquGetPKResult");
            jsonObject.put("errCode", "0");
            jsonObject.put("comparison", dqData.productList2JSONArray(dqData.getPKList()));
            try {
                byte encode[] = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                String str = new String(encode, "UTF-8").replace('-', '+').replace('_', '/');
                loadUrl("javascript:TCJsBridge.sendToWeb('" + str + "');");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success and Failed call ws_secure_pay_success with true or false; Cancel navigates back; any
     * other status does nothing.
     */
    private void refreshByPayStatus(TCPayStatus status) {
        if (status == TCPayStatus.Success) {
            loadUrl("javascript:ws_secure_pay_success(true)");
        } else if (status == TCPayStatus.Failed) {
            loadUrl("javascript:ws_secure_pay_success(false)");
        } else if (status == TCPayStatus.Cancel) {
            goBack();
        }
    }

    public void setDQWebEventListener(DQWebEventListener listener) {
        webEventListener = listener;
    }

    /**
     * Callbacks from the bridge to the screen hosting this fragment; all are called on the thread
     * running the WebView client or the receiver.
     */
    public interface DQWebEventListener {

        /**
         * Arguments come from the url, pengyouquan, weixin, weibo, qq and imageurl fields of a
         * duoquShareSettings action, in that order.
         */
        void showShareBtn(String url, String title, String weiXinTitle, String weiBoTitle, String qqTitle, String imageUrl);

        void showShareBtn4PK();

        /**
         * Receives true from duoquShowFavorBtn and false from duoquHideFavorBtn.
         */
        void disableFav(boolean enable);

        /**
         * Receives true from duoquShowShareFavorBtn and false from duoquHideShareFavorBtn.
         */
        void disableShareFav(boolean enable);

        void onSetWebEditAvaliable();

        /**
         * Receives true only when the disableBack data is NO.
         */
        void disableBack(boolean enable);

        void setTitle(String string);

        /**
         * Called with false from onReceivedError and with true from onPageFinished.
         */
        void onPageFinished(boolean success);

        void showCouponHelp(boolean show);

        void onNeedRepostFilter();

        /**
         * The flag is true only when this fragment made the history change that triggered the
         * broadcast.
         */
        void onNeedRepostHistory(boolean isFromSelf);

        void detailInfo(String id, String title);

        /**
         * The flag is true only when this fragment made the favourites change that triggered the
         * broadcast.
         */
        void onNeedRepostFav(boolean isFromSelf);
    }
}
