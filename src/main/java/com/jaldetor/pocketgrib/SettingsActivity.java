/*
 * Shows the preference screen built from R.xml.preferences. While the screen is in the foreground,
 * it listens to the backing SharedPreferences and copies every change into the Settings singleton
 * through loadUserSettings. The listener is registered in onCreate and onResume and removed in
 * onPause. onStart and onStop open and close a Flurry session.
 */
package com.jaldetor.pocketgrib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "SettingsActivity";

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here stops preference changes from reaching this activity while it is
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals(""))
		{
			Preference connectionPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			connectionPref.setSummary(value);
		}

		// Every user field is reloaded, not only the one for key, so the singleton matches the
		// full stored set after any single change.
		Settings.getInstance().loadUserSettings(sharedPreferences);
		
		Log.d(TAG, key + ":" + Settings.getInstance().displayInterval);
		Log.d(TAG, key + ":" + Settings.getInstance().showPointerCoordinates);
		Log.d(TAG, key + ":" + Settings.getInstance().animationInterval);
		Log.d(TAG, key + ":" + Settings.getInstance().displayIsobarInterval);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
		FlurryAgent.onEndSession(this);
	}
}
