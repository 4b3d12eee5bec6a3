/*
 * Fragment base whose getHostActivity casts its host to TCActivity.
 */
package com.tc;

import android.app.Fragment;

public class TCFragment extends Fragment {
	
	public TCActivity getHostActivity() {
		return (TCActivity) getActivity();
	}
}
