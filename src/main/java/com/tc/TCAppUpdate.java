/*
 * Fetches a remote JSON version description and, when it names a newer versionCode than the
 * installed package, offers a dialog that downloads the package file to localPath and hands it to
 * the system installer. update() must finish first: its callback runs after the fetched JSON is
 * stored in versions, and getUpdateDialog reads that field. Both network steps run on the shared
 * executor in TCApplication.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.tc.net.TCNetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// The versions file: {"versionCode":int,"versionName":"..","url":"..","description":".."}
public class TCAppUpdate {
	private String versionsUrl;
	private String localPath;
	private JSONObject versions;

	public TCAppUpdate(String versionsUrl, String localPath) {
		this.versionsUrl = versionsUrl;
		this.localPath = localPath;
	}

	public void update(final TCStatusListener listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				String result = TCNetUtil.httpGet2String(versionsUrl, null, false);
				try {
					return result == null ? null : new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// Stored on the main thread before the listener runs, so the listener can call
				// getUpdateDialog straight away; a failed fetch or bad JSON leaves it null.
				versions = result;
				listener.onTCStatus(result != null, result);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	// null unless the fetched versionCode is above the installed one.
	public Dialog getUpdateDialog(Activity activity) {
		try {
			// Example: fetched versionCode 12 against installed 11 gives a dialog, and 11 against
			// 11 gives null; a missing versionCode, url or versionName throws into the catch and
			// also yields null.
			if (versions == null || versions.getInt("versionCode") <= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) {
				return null;
			}
			final String url = versions.getString("url");
			// The click handler keeps only the application context, so the download and the
			// installer launch do not depend on the dialog's activity.
			final Context context = activity.getApplicationContext();
			return new AlertDialog.Builder(activity).setTitle("发现新版本 " + versions.getString("versionName"))
					.setMessage(versions.optString("description")).setNegativeButton("取消", null)
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download(context, url);
						}
					}).create();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void download(final Context context, final String url) {
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				InputStream in = TCNetUtil.httpGet2InputStream(url, null, false);
				if (in == null) {
					return null;
				}
				File file = new File(localPath);
				// Creates any missing parent folders of localPath before writing; copy closes both
				// streams.
				file.getParentFile().mkdirs();
				try {
					TCUtil.copy(in, new FileOutputStream(file));
					// the installer runs as another user: it must be able to read the app's file
					file.setReadable(true, false);
					return file;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(File file) {
				if (file != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Required because the installer is started from an application context rather
					// than an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
