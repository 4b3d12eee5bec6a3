package com.tc;

import android.util.Log;

import java.util.Map;

// The analytics services are not rebuilt: each event is one Log.i line, tag "TCTrackAgent":
// "event <category> <action>[ <label>]", "screen <name>", "flurry <id>[ {key=value, ...}]".
public class TCTrackAgent {
	private static final String TAG = "TCTrackAgent";

	public static void onGoogleAgentEvent(String category, String action) {
		Log.i(TAG, "event " + category + " " + action);
	}

	public static void onGoogleAgentEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " " + action + " " + label);
	}

	public static void onGoogleAgentScreen(String screen) {
		Log.i(TAG, "screen " + screen);
	}

	public static void onFlurryEvent(String eventId) {
		Log.i(TAG, "flurry " + eventId);
	}

	public static void onFlurryEvent(String eventId, Map<String, String> params) {
		Log.i(TAG, "flurry " + eventId + " " + params);
	}
}
