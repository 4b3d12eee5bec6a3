/*
 * Schedules one-shot wakeup alarms that broadcast the package's ".DQAlarm" action with an id
 * extra. It saves each scheduled id, paired with its PendingIntent request code, in the
 * "DQ_SHARE_PREFERENCE" preferences so the set lasts across restarts. onCreate must run first: it
 * loads the stored set into alarmIds, which the other three methods read. addAlarm and removeAlarm
 * save the set back after each change. Entries are stored as id + "_" + requestCode, and every
 * reader splits them at the last underscore.
 */
package com.tc.yuanshi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tc.TCService;

import java.util.HashSet;
import java.util.Iterator;

public class DQService extends TCService {

	public static final String	KEY_ALARM_ID	= "KEY_ALARM_ID";
	private static final String	KEY_ALARM_IDS	= "KEY_ALARM_IDS";

	private HashSet<String>		alarmIds;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences sp = getSharedPreferences("DQ_SHARE_PREFERENCE", 0);
		// The stored set is copied, so later add and remove calls change only this copy and not
		// the instance SharedPreferences returned.
		alarmIds = new HashSet<String>(sp.getStringSet(KEY_ALARM_IDS, new HashSet<String>()));
	}

	/**
	 * Compares the text before the last "_" of each entry, so an id may itself contain "_".
	 */
	public boolean checkAlarmId(String id) {
		boolean retVal = false;

		Iterator<String> it = alarmIds.iterator();
		while (it.hasNext()) {
			String s = it.next();
			// The lookahead splits only at the last "_", so "my_id_1700" gives ["my_id", "1700"].
			String[] temp = s.split("_(?=[^_]*$)");

			if (temp[0].equals(id)) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	public void addAlarm(String id, long delay) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getPackageName() + ".DQAlarm");
		intent.putExtra(KEY_ALARM_ID, id);

		// The current time in whole seconds serves as the PendingIntent request code, raised above
		// every stored one so that each reminder keeps its own PendingIntent.
		int requestCode = (int) (System.currentTimeMillis() / 1000);
		for (String s : alarmIds) {
			// The suffix after the last "_" is the stored request code. With entries "a_100" and
			// "b_95" and a current second count of 90, the request code becomes 101.
			requestCode = Math.max(requestCode, Integer.parseInt(s.substring(s.lastIndexOf('_') + 1)) + 1);
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(tcApplication, requestCode,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ delay, pendingIntent);

		// This entry is what removeAlarm later parses to rebuild the same PendingIntent.
		alarmIds.add(id + "_" + requestCode);

		SharedPreferences.Editor editor = getSharedPreferences("DQ_SHARE_PREFERENCE", 0).edit();
		editor.putStringSet(KEY_ALARM_IDS, new HashSet<String>(alarmIds));
		editor.commit();
	}

	public void removeAlarm(String id) {
		Iterator<String> it = alarmIds.iterator();
		while (it.hasNext()) {
			String sinfo = it.next();
			// temp[1] is the request code that addAlarm stored for this entry.
			String[] temp = sinfo.split("_(?=[^_]*$)");

			if (temp[0].equals(id)) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// The PendingIntent must match the one that was scheduled, which means the same
				// action and request code, or cancel has nothing to remove. Extras do not count in
				// that match.
				Intent intent = new Intent(getPackageName() + ".DQAlarm");
				intent.putExtra(KEY_ALARM_ID, temp[0]);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(tcApplication,
						Integer.parseInt(temp[1]), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent);

				// The entry is removed from the set directly rather than through the iterator, so
				// the loop must break right after. A further it.next() would throw
				// ConcurrentModificationException. Only the first matching entry is cancelled.
				alarmIds.remove(sinfo);

				{
					SharedPreferences.Editor editor = getSharedPreferences("DQ_SHARE_PREFERENCE", 0)
							.edit();
					editor.putStringSet(KEY_ALARM_IDS, new HashSet<String>(alarmIds));
					editor.commit();
				}
				break;
			}
		}
	}
}
