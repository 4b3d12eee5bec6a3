/*
 * Resolves the current user's identity from either the WeChat login held by TCWeiXin or a phone
 * number saved in "DQ_SHARE_PREFERENCE". In both getters a WeChat login takes priority, and the
 * phone number is read only when getUserInfo returns null. loginByPhone writes the key the getters
 * read, and logout clears both sources.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.sns.TCWeiXin;

public class DQUserInfo {

	/**
	 * This preferences key holds the raw phone number from loginByPhone.
	 */
	private static final String	DQ_CELLPHONE_UID	= "DQ_CELLPHONE_UID";

	/**
	 * @param tcApplication
	 * @return 若用户已登录weixin，则返回unionID，否则返回云适ID,若返回null，则表示用户未登录
	 */
	public static String getUID(TCApplication tcApplication) {
		String uid = null;

		TCWeiXin.TCWeiXinUserInfo weixinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		if (weixinUserInfo != null) {
			uid = weixinUserInfo.unionid;
		} else {
			SharedPreferences sp = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE", 0);
			String cellphone = sp.getString(DQ_CELLPHONE_UID, null);
			if (!TextUtils.isEmpty(cellphone)) {
				// The id gets a prefix here; for example, a stored "123" becomes "phone123".
				// getUName returns the bare number instead.
				uid = "phone" + cellphone;
			}
		}

		return uid;
	}

	/**
	 * @param tcApplication
	 * @return 若用户已登录weixin，则返回weixin名字，否则返回云适ID,若返回null，则表示用户未登录
	 */
	public static String getUName(TCApplication tcApplication) {
		String uname = null;

		TCWeiXin.TCWeiXinUserInfo weixinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		if (weixinUserInfo != null) {
			uname = weixinUserInfo.nickname;
		} else {
			SharedPreferences sp = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE", 0);
			uname = sp.getString(DQ_CELLPHONE_UID, null);
			// An empty stored string counts as logged out, just as it does in getUID.
			if (TextUtils.isEmpty(uname)) {
				uname = null;
			}
		}

		return uname;
	}

	public static void logout(TCApplication tcApplication) {
		TCWeiXin.TCWeiXinUserInfo weixinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		if (weixinUserInfo != null) {
			// WeChat is logged out first, and the phone key is then removed whether or not WeChat
			// was logged in. Afterward both getters return null.
			weixinUserInfo.logout(tcApplication);
		}

		SharedPreferences sp = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(DQ_CELLPHONE_UID);
		editor.commit();
	}

	/**
	 * 保存云适用户ID
	 * 
	 * @param context
	 * @param phone
	 */
	public static void loginByPhone(Context context, String phone) {
		// This uses the same file and key as the getters. Any Context works because only
		// getSharedPreferences is needed.
		SharedPreferences sp = context.getSharedPreferences("DQ_SHARE_PREFERENCE", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DQ_CELLPHONE_UID, phone);
		editor.commit();
	}

}
