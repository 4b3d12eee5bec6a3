/*
 * Service for local binding: binding returns a binder whose getTCService gives this very instance,
 * so clients in the same process call it directly; tcApplication is set in onCreate.
 */
package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class TCService extends Service {
	
	protected TCApplication tcApplication;
	
	@Override
	public void onCreate() {
		super.onCreate();
		tcApplication = (TCApplication) getApplication();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new TCServiceBinder();
	}
	
	public class TCServiceBinder extends Binder {
		public TCService getTCService() {
			return TCService.this;
		}
	}
}
