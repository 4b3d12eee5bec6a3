/*
 * Application subclass holding process-wide state: a shared executor for background tasks, the
 * screen height read at startup, the social-service helpers, which start null and are returned as
 * set, and the list of open TCActivity instances.
 */
package com.tc;

import android.app.Application;
import android.os.AsyncTask;

import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class TCApplication extends Application {
	
	/**
	 * Every AsyncTask in these classes runs on this executor; the field is not final, so it can be
	 * replaced.
	 */
	public static Executor TC_ASYNCTASK_THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	public static int screenHeight;
	
	protected TCWeiXin tcWeiXin;
	protected TCQQ tcQQ;
	protected TCSinaWeibo tcSinaWeibo;
	protected TCTencentWeibo tcTencentWeibo;
	
	// 当前打开的TCActivity，exit()时全部关闭
	ArrayList<TCActivity> tcActivities = new ArrayList<TCActivity>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stays 0 until onCreate runs.
		screenHeight = getResources().getDisplayMetrics().heightPixels;
	}
	
	public TCWeiXin getTCWeiXin() {
		return tcWeiXin;
	}
	
	public TCQQ getTCQQ() {
		return tcQQ;
	}
	
	public TCSinaWeibo getTCSinaWeibo() {
		return tcSinaWeibo;
	}
	
	public TCTencentWeibo getTCTencentWeibo() {
		return tcTencentWeibo;
	}
	
	public boolean isStorageAvailable() {
		File filesDir = getFilesDir();
		File cacheDir = getCacheDir();
		return filesDir != null && filesDir.canWrite() && cacheDir != null && cacheDir.canWrite();
	}
	
	public String getAppCachePicByTime() {
		// The name is unique only per millisecond: two calls in the same millisecond return the
		// same path.
		return new File(getCacheDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}
}
