package com.jaldetor.pocketgrib;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jaldetor.pocketgrib.weather.WeatherManager;

/**
 * The application: holds the one WeatherManager and loads Settings when the app starts.
 */
public class PocketGribApp extends Application {

	/**
	 * The edition of this build: the free edition keeps 2 forecast days and fewer download options.
	 */
	private static boolean freeVersion = true;

	private static Context context;

	private final WeatherManager weatherManager = new WeatherManager();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Settings.getInstance().loadSettings(PreferenceManager.getDefaultSharedPreferences(this));
	}

	public WeatherManager getWeatherManager() {
		return weatherManager;
	}

	public static boolean isFreeVersion() {
		return freeVersion;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
