/*
 * The prompt's state lives in the private "apprater" preferences: the launch count, the
 * first-launch time in milliseconds and a dontShowAgain flag. appLaunched must be called once per
 * launch. It bumps and stores the count before testing both thresholds. The dialog's buttons write
 * the same keys: Rate and "No, thanks" set the flag, and Later resets the count and the start
 * time.
 */
package com.jaldetor.pocketgrib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rate-the-app prompt: once the app has been launched LAUNCHES_UNTIL_PROMPT times over at
 * least DAYS_UNTIL_PROMPT days, it asks the user to rate it, until rated or declined.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static final String PREFERENCES = "apprater";

	public static void appLaunched(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences.getBoolean("dontShowAgain", false)) {
			return;
		}

		// This launch is included in the count, so the very first call stores 1.
		long launchCount = preferences.getLong("launchCount", 0) + 1;
		long firstLaunch = preferences.getLong("firstLaunch", 0);
		// A stored 0 means no launch has been recorded yet; after this call the first time is
		// kept.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		// Stored before the test, so a launch that shows the dialog still counts.
		preferences.edit().putLong("launchCount", launchCount).putLong("firstLaunch", firstLaunch).apply();

		// Example: the 7th launch, at least 3 * 86,400,000 = 259,200,000 ms after the first. Once
		// both hold, the prompt shows on every later launch until a button is chosen, because
		// dismissing it with Back changes no key.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, preferences);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences preferences) {
		final String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is written before the store page opens, so the prompt stops
						// even though the app leaves the screen.
						preferences.edit().putBoolean("dontShowAgain", true).apply();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Count again from now
						preferences.edit().putLong("launchCount", 0).putLong("firstLaunch", System.currentTimeMillis()).apply();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dontShowAgain", true).apply();
					}
				})
				.show();
	}
}
