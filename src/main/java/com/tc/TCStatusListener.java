/*
 * Single-method callback reporting success plus an optional result object.
 */
package com.tc;

public interface TCStatusListener {
	public void onTCStatus(boolean success, Object obj);
}
