/*
 * Turns each alarm broadcast into a notification whose tap opens the cover activity in a new task.
 */
package com.tc.yuanshi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tc.yuanshi.activity.DQCoverActivity;

/**
 * DQService 设定的秒杀提醒：通知栏提示，点击打开应用
 */
public class DQAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra(DQService.KEY_ALARM_ID);
		// Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares and refreshes one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
				DQCoverActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification id is the hash of the alarm id, so a repeated id replaces its earlier
		// notification while different ids stack; a missing id becomes the string "null" and
		// always maps to the same slot.
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.dq_icon)
				.setContentTitle(context.getString(R.string.app_name)).setContentText("秒杀即将开始，快去抢购吧！")
				.setTicker("秒杀即将开始").setAutoCancel(true).setContentIntent(pendingIntent).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(String.valueOf(id).hashCode(),
				notification);
	}
}
