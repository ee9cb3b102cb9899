/*
 * Holds every persisted setting of the app in one lazily created instance, loading it from and
 * saving it to Android SharedPreferences. The constructor sets in-code defaults. loadUserSettings
 * and loadApplicationSettings then overwrite fields from stored keys, and the save methods write
 * them back under the same key names. Plain values use the typed getters and putters. The map of
 * weather requests is turned into a string through ObjectSerializer by getObject and putObject.
 * Activities read and change the public fields directly on the shared instance, so saving must run
 * after changes for them to outlive the process.
 */
package com.jaldetor.pocketgrib;

import android.content.SharedPreferences;
import android.util.Log;

import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.weather.downloaders.GribServerDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader.WeatherRequest;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import q3.ObjectSerializer;

public class Settings 
{
	private static final String TAG = Settings.class.getSimpleName();
	
	/*
	 * Constants
	 */
	public static final int GRIB_MODEL_GFS = 0;
	/**
	 * Together with GRIB_MODEL_GFS above, these are the plain int codes kept in gribModel and
	 * persisted under the "gribModel" key.
	 */
	public static final int GRIB_MODEL_COAMPS = 1;
	public static final int GRIB_MODEL_WW3 = 2;
	public static final int GRIB_MODEL_NOGAPS = 3;
	public static final int GRIB_MODEL_RTOFS = 4;
	public static final int GRIB_MODEL_WW3MED = 5;
	
	/**
	 * Codes for displayWindStyle.
	 */
	public static final int DISPLAY_WIND_PLAIN = 0;
	public static final int DISPLAY_WIND_COLORED = 1;
	
    /*
     * User Settings
     */
	public boolean showPointerCoordinates;
	public boolean showPressureSymbols;
	public int displayWindStyle;
	public int displayInterval;
	public int displayIsobarInterval;
	public boolean displayLatLongGrid;
	public boolean displayOfflineMap;
	public boolean alwaysDisplayForwardBackwardButtons;
	public boolean displayUTCTime;
	public boolean loadGribOnStartup;
	public boolean goToUserLocationOnStartup;
	public boolean showUserLocation;
	public int deleteGribsAfter;
	public int unitsWindSpeed;
	public int unitsPressure;
	public int unitsCurrentSpeed;
	public int unitsHeight;
	public int unitsTemperature;
	public int unitsPrecipitationRate;
	/**
	 * Held in seconds as a float, but persisted as whole milliseconds under "animationInterval".
	 */
	public float animationInterval;
	public float layerTransparencyAdjustment;
	public boolean displayWind = true;
	public boolean displayPressure = true;
	public boolean displayRain = true;
	public boolean displayAirTemp = false;
	public boolean displayCloudCover = false;
	public boolean displayRelHumidity = false;
	public boolean displayCape = false;
	public boolean displayWaves = false;
	public boolean displayCurrents = false;
	public boolean displayGeopotentialHeight = false;
    public int gribModel;
	public int forecastDays;
	public float forecastResolution;
	public int forecastInterval;
	public int downloadWeather;
	public String gribServerUrl;
	public String saildocsUrl;
	
	/*
	 * Application Settings
	 */
	public boolean firstRun;
	public String lastVersionRun;

	public String lastOpenedGribFile;
	
	/**
	 * Keys are treated as file paths by loadApplicationSettings, which drops entries whose file no
	 * longer exists in an existing directory.
	 */
	public TreeMap<String, WeatherRequest> gribRequests;
	
	public CoordinateRegion lastRegion;
	public Date lastUsedDate;

	// Private constructor prevents instantiation from other classes
	private Settings() 
	{ 
		// These values hold only until loadUserSettings runs, which reassigns every one of them
		// from storage. Its fallbacks for missing keys differ in places: for example,
		// displayInterval falls back to 3 there but is 6 here, and deleteGribsAfter falls back to
		// 10 but is 0 here.
		showPointerCoordinates = true;
		showPressureSymbols = false;
        displayWindStyle = DISPLAY_WIND_PLAIN;
        displayInterval = 6;
        displayIsobarInterval = 4;
        displayLatLongGrid = false;
        displayOfflineMap = false;
        alwaysDisplayForwardBackwardButtons = false;
        displayUTCTime = false;
        loadGribOnStartup = false;
        goToUserLocationOnStartup = false;
        showUserLocation = false;
        deleteGribsAfter = 0;
        unitsWindSpeed = 1;
        unitsPressure = 0;
        unitsCurrentSpeed = 1;
        unitsHeight = 0;
        unitsTemperature = 1;
        unitsPrecipitationRate = 4;
        animationInterval = 1.0f;
        layerTransparencyAdjustment = 1.0f;
        displayWind = true;
        displayPressure = true;
        displayRain = true;
        displayAirTemp = false;
        displayCloudCover = false;
        displayRelHumidity = false;
        displayCape = false;
        displayWaves = false;
        displayCurrents = false;
    	displayGeopotentialHeight = false;
        gribModel = GRIB_MODEL_GFS;
        forecastDays = 4;
        forecastResolution = 0.5f;
        forecastInterval = 3;
        // Bitmask of weather types: each Weather.WeatherType flag is OR-ed in, and the result is
        // stored as a single int.
        downloadWeather = Weather.WeatherTypeWind | Weather.WeatherTypePressure | Weather.WeatherTypePrecipitation;
	}
	
	/*
	 * SettingsHolder is loaded on the first execution of Settings.getInstance() 
	 * or the first access to SettingsHolder.INSTANCE, not before.
	 */
	private static class SettingsHolder 
	{ 
		/**
		 * The JVM initialises this holder class, and so builds the instance, only on first access,
		 * and runs that initialisation exactly once even with concurrent callers.
		 */
		public static final Settings INSTANCE = new Settings();
	}
	
	// Static accessor to retrieve the single existing instance.
	public static Settings getInstance() {
		// Every caller gets the same object, so a field set in one activity is seen by all others.
		return SettingsHolder.INSTANCE;
	}
	
	/**
	 * Retrieve User Settings from shared preferences 
	 * 
	 * @param preferences
	 */
	public void loadUserSettings(SharedPreferences preferences) 
	{
        // Each default here is used only when the key is absent from preferences. A stored value
        // of another type would make the typed getter throw rather than fall back.
        showPointerCoordinates = preferences.getBoolean("showPointerCoordinates", false);
        showPressureSymbols = preferences.getBoolean("showPressureSymbols", false);
        displayWindStyle = preferences.getInt("displayWindStyle", DISPLAY_WIND_PLAIN);
        displayInterval = preferences.getInt("displayInterval", 3);
        displayIsobarInterval = preferences.getInt("displayIsobarInterval", 4);
        displayLatLongGrid = preferences.getBoolean("displayLatLongGrid", false);
        displayOfflineMap = preferences.getBoolean("displayOfflineMap", false);
        alwaysDisplayForwardBackwardButtons = preferences.getBoolean("alwaysDisplayForwardBackwardButtons", false);
        displayInterval = preferences.getInt("displayInterval", 3);
        displayUTCTime = preferences.getBoolean("displayUTCTime", false);
        loadGribOnStartup = preferences.getBoolean("loadGribOnStartup", false);
        goToUserLocationOnStartup = preferences.getBoolean("goToUserLocationOnStartup", true);
        showUserLocation = preferences.getBoolean("showUserLocation", false);
        deleteGribsAfter = preferences.getInt("deleteGribsAfter", 10);
        unitsWindSpeed = preferences.getInt("unitsWindSpeed", 1);
        unitsCurrentSpeed = preferences.getInt("unitsCurrentSpeed", 1);
        unitsPrecipitationRate = preferences.getInt("unitsPrecipitationRate", 4);
        unitsTemperature = preferences.getInt("unitsTemperature", 1);
        unitsHeight = preferences.getInt("unitsHeight", 0);
        unitsPressure = preferences.getInt("unitsPressure", 0);
        // Stored milliseconds become seconds: 1000 gives 1.0f and 250 gives 0.25f. The division by
        // 1000.0f keeps the fraction that integer division would drop.
        animationInterval = preferences.getInt("animationInterval", 1000) / 1000.0f;
        layerTransparencyAdjustment = preferences.getFloat("layerTransparencyAdjustment", 1.0f);        
        displayWind = preferences.getBoolean("displayWind", true);
        displayPressure = preferences.getBoolean("displayPressure", true);
        displayRain = preferences.getBoolean("displayRain", true);
        displayWaves = preferences.getBoolean("displayWaves", true);
        displayAirTemp = preferences.getBoolean("displayAirTemp", false);
        displayCloudCover = preferences.getBoolean("displayCloudCover", false);
        displayRelHumidity = preferences.getBoolean("displayRelHumidity", false);
        displayCape = preferences.getBoolean("displayCape", false);
        displayCurrents = preferences.getBoolean("displayCurrents", false);
    	displayGeopotentialHeight = preferences.getBoolean("displayGeopotentialHeight", false);
    	gribModel = preferences.getInt("gribModel", GRIB_MODEL_GFS); 
        // The free version falls back to 2 days and a 1.0 resolution, the other version to 4 days
        // and 0.5. Like the other defaults, these apply only when the user has never saved a
        // value.
        forecastDays = preferences.getInt("forecastDays", PocketGribApp.isFreeVersion() ? 2 : 4); 
        forecastResolution = preferences.getFloat("forecastResolution", PocketGribApp.isFreeVersion() ? 1.0f : 0.5f); 
        forecastInterval = preferences.getInt("forecastInterval", 6); 
        downloadWeather = preferences.getInt("downloadWeather", Weather.WeatherTypeWind | Weather.WeatherTypePressure | Weather.WeatherTypePrecipitation); 
        // The service addresses; a run or a test points them at this machine
        gribServerUrl = preferences.getString("gribServerUrl", GribServerDownloader.GRIBSERVER_URL);
        saildocsUrl = preferences.getString("saildocsUrl", SaildocsDownloader.SAILDOCS_URL);
	}
	
	/**
	 * Retrieve Application Settings from shared preferences 
	 * 
	 * @param preferences
	 */
	@SuppressWarnings("unchecked")
	public void loadApplicationSettings(SharedPreferences preferences)
	{
		// An empty string means no file; WeatherDisplayActivity checks for null or empty before
		// reopening it.
		lastOpenedGribFile = preferences.getString("lastOpenedGribFile", "");
		
		TreeMap<String, WeatherRequest> weatherRequests = null;
		
		// Deserialisation is attempted only when a string is actually stored under the key.
		if (preferences.getString("gribRequests", null) != null)
		{
			Object requests = getObject(preferences, "gribRequests");
			
			// Any other outcome, including null from a failed read, leaves weatherRequests null so
			// a fresh map is built below. The cast is unchecked, so key and value types are not
			// verified.
			if (requests instanceof TreeMap<?, ?>)
			{
				weatherRequests = (TreeMap<String, WeatherRequest>) requests;
			}
		}
		
		if (weatherRequests == null)
		{
			// A new map orders and matches its path keys case-insensitively. A deserialised map
			// keeps whatever comparator it was serialised with.
			weatherRequests = new TreeMap<String, WeatherRequest>(String.CASE_INSENSITIVE_ORDER);
		}
		
		// Removal goes through the iterator; calling remove on the map during this loop would
		// throw ConcurrentModificationException.
		Iterator<String> it = weatherRequests.keySet().iterator();
		while (it.hasNext())
		{
			String filename = it.next();
			File weatherRequestFile = new File(filename);
			
			// An entry is dropped only when its directory exists but the file does not. If the
			// directory itself is absent, the entry is kept.
			if (weatherRequestFile.getParentFile().exists() && !weatherRequestFile.exists())
			{
				Log.d(TAG, "Removing weather request for non-existant file: " + weatherRequestFile.getAbsolutePath());
				it.remove();
			}
		}
		
		// The field is replaced only after pruning, so it is never left null by this method.
		gribRequests = weatherRequests;
		
		// toString reports only gribRequests.
		Log.d(TAG, "loadApplicationSettings: " + this);
	}
	
	/**
	 * Retrieve Settings from shared preferences 
	 * 
	 * @param preferences
	 */
	public void loadSettings(SharedPreferences preferences) 
	{
		// The two loaders read disjoint keys, so neither overwrites a field the other sets.
		loadUserSettings(preferences);
		loadApplicationSettings(preferences);
	}
	
	/**
	 * Save user settings to shared preferences
	 * 
	 * @param preferences
	 */
	public void saveUserSettings(SharedPreferences preferences) {
        // All puts are batched in one editor and written together by commit at the end. The two
        // service URLs read in loadUserSettings are not among the keys written here.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("showPointerCoordinates", showPointerCoordinates);
        editor.putBoolean("showPressureSymbols", showPressureSymbols);
        editor.putInt("displayWindStyle", displayWindStyle);
        editor.putInt("displayInterval", displayInterval);
        editor.putInt("displayIsobarInterval", displayIsobarInterval);
        editor.putBoolean("displayLatLongGrid", displayLatLongGrid);
        editor.putBoolean("displayOfflineMap", displayOfflineMap);
        editor.putBoolean("alwaysDisplayForwardBackwardButtons", alwaysDisplayForwardBackwardButtons);
        editor.putInt("displayInterval", displayInterval);
        editor.putBoolean("displayUTCTime", displayUTCTime);
        editor.putBoolean("loadGribOnStartup", loadGribOnStartup);
        editor.putBoolean("goToUserLocationOnStartup", goToUserLocationOnStartup);
        editor.putBoolean("showUserLocation", showUserLocation);
        editor.putInt("deleteGribsAfter", deleteGribsAfter);
        editor.putInt("unitsWindSpeed", unitsWindSpeed);
        editor.putInt("unitsCurrentSpeed", unitsCurrentSpeed);
        editor.putInt("unitsPrecipitationRate", unitsPrecipitationRate);
        editor.putInt("unitsTemperature", unitsTemperature);
        editor.putInt("unitsHeight", unitsHeight);
        editor.putInt("unitsPressure", unitsPressure);
        // Seconds are converted to milliseconds with truncation: 1.5f gives 1500, while 0.0015f
        // gives 1 because the cast drops the fraction.
        editor.putInt("animationInterval", (int)(animationInterval * 1000.0f));
        editor.putFloat("layerTransparencyAdjustment", layerTransparencyAdjustment);   
        editor.putBoolean("displayWind", displayWind);
        editor.putBoolean("displayPressure", displayPressure);
        editor.putBoolean("displayRain", displayRain);
        editor.putBoolean("displayWaves", displayWaves);
        editor.putBoolean("displayRelHumidity", displayRelHumidity);
        editor.putBoolean("displayAirTemp", displayAirTemp);
        editor.putBoolean("displayCloudCover", displayCloudCover);
        editor.putBoolean("displayCape", displayCape);
        editor.putBoolean("displayCurrents", displayCurrents);
    	editor.putBoolean("displayGeopotentialHeight", displayGeopotentialHeight);
    	editor.putInt("gribModel", gribModel);
    	editor.putInt("forecastDays", forecastDays);
        editor.putFloat("forecastResolution", forecastResolution); 
        editor.putInt("forecastInterval", forecastInterval); 
        editor.putInt("downloadWeather", downloadWeather); 
        // commit writes to storage synchronously before returning.
        editor.commit();
		
	}
	
	/**
	 * Save application settings to shared preferences
	 * 
	 * @param preferences
	 */
	public void saveApplicationSettings(SharedPreferences preferences) 
	{
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastOpenedGribFile", lastOpenedGribFile);
        // The map is stored as a serialised string, which is the form loadApplicationSettings
        // reads back through getObject.
        putObject(editor, "gribRequests", gribRequests);
        editor.commit();
	}

	/**
	 * Save settings to shared preferences
	 * 
	 * @param preferences
	 */
	public void saveSettings(SharedPreferences preferences)
	{
		saveUserSettings(preferences);
		saveApplicationSettings(preferences);
	}
	
	/**
	 * Returns the object deserialised from the string stored under key. If reading throws
	 * IOException, it returns null, so callers must check the result's type.
	 */
	public static Object getObject(SharedPreferences prefs, String key)
	{
		Object result = null;

		try {
			result = ObjectSerializer.readObject(prefs.getString(key, null));
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Stores value as a serialised string. If serialisation throws IOException, putString is
	 * skipped and the previously stored value for key stays in place.
	 */
	public static void putObject(SharedPreferences.Editor editor, String key, Serializable value)
	{
		try {
			editor.putString(key, ObjectSerializer.writeObject(value));
		} catch (IOException e) {
		}
	}

	/**
	 * Used by the debug log in loadApplicationSettings; an empty string stands for a null map.
	 */
	@Override
	public String toString()
	{
		String string = "";
		
		string += "gribRequests: " + (gribRequests != null ? gribRequests.toString() : "");
		
		return string;
	}
}
