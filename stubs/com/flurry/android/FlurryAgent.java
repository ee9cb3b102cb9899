package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had
 * here: it sends nothing anywhere, it only logs each screen's session start and end and keeps
 * the count of open sessions.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static int openSessions;

	public static synchronized void onStartSession(Context context) {
		openSessions++;
		Log.d(TAG, "Session started: " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.d(TAG, "Session ended: " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}
}
