/*
 * Connection whose final callback casts the binder to TCService.TCServiceBinder and forwards it to
 * the typed abstract overload; the cast fails for any other service.
 */
package com.tc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class TCServiceConnection implements ServiceConnection {
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		onServiceConnected(name, (TCService.TCServiceBinder) service);
	}
	
	public abstract void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder);
}
