// Stand-in for the Baidu push service client (com.baidu.android.pushservice.PushManager); the push
// service is not served. startWork registers plainly: it keeps the api key and a registration id
// (made once, kept afterwards) in SharedPreferences "PushManager", keys "apiKey" and "registrationId".
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	public static String startWork(Context context, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
		String registrationId = sp.getString("registrationId", UUID.randomUUID().toString());
		sp.edit().putString("apiKey", apiKey).putString("registrationId", registrationId).commit();
		return registrationId;
	}
}
