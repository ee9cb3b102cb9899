package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Helpers shared by the activities.
 */
public class ActivityUtilities {

	/**
	 * Shows a one-button alert. Safe to call from any thread: the dialog is built on the
	 * activity's UI thread, and nothing is shown once the activity is finishing.
	 */
	public static void showAlertDialog(final Activity activity, final String title, final String message, final String buttonText) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(buttonText, null)
						.show();
			}
		});
	}
}
