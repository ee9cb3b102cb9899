/*
 * Checks that Settings.saveSettings followed by loadSettings brings back each field the test set,
 * using the default SharedPreferences. The fields are overwritten with other values between the
 * save and the load, so only a real load can restore them. The gribRequests map is rebuilt on load
 * without the entry whose file does not exist.
 */
package com.jaldetor.pocketgrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader.WeatherRequest;
import com.jaldetor.pocketgrib.weather.downloaders.WebRequest;

import java.io.File;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void savedSettingsLoadAgainWithTheirGribRequests() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// A real, empty file whose request must survive the reload.
		File grib = new File(app.getFilesDir(), "GFS-2024-03-01.grb");
		assertTrue(grib.createNewFile());
		// This path is never created, so its request must be dropped on load.
		String gone = new File(app.getFilesDir(), "gone.grb").getPath();
		Settings settings = Settings.getInstance();
		settings.unitsWindSpeed = 6;
		settings.unitsPressure = 2;
		settings.displayCape = true;
		settings.displayWaves = false;
		settings.gribModel = Settings.GRIB_MODEL_WW3;
		settings.forecastDays = 3;
		settings.forecastResolution = 0.25f;
		settings.animationInterval = 0.5f;
		settings.lastOpenedGribFile = grib.getPath();
		// A case-insensitive map, so the upper-case lookup below still finds the entry.
		settings.gribRequests = new TreeMap<String, WeatherRequest>(String.CASE_INSENSITIVE_ORDER);
		settings.gribRequests.put(grib.getPath(), new WebRequest("http://127.0.0.1:8080/gfs"));
		settings.gribRequests.put(gone, new WebRequest("http://127.0.0.1:8080/old"));

		settings.saveSettings(preferences);
		// Each field gets a value different from the saved one, so a field the load skips fails
		// its assertion.
		settings.unitsWindSpeed = 0;
		settings.unitsPressure = 0;
		settings.displayCape = false;
		settings.displayWaves = true;
		settings.gribModel = Settings.GRIB_MODEL_GFS;
		settings.forecastDays = 1;
		settings.forecastResolution = 1f;
		settings.animationInterval = 2f;
		settings.lastOpenedGribFile = "";
		settings.gribRequests = null;
		settings.loadSettings(preferences);

		assertEquals(6, settings.unitsWindSpeed);
		assertEquals(2, settings.unitsPressure);
		assertTrue(settings.displayCape);
		assertFalse(settings.displayWaves);
		assertEquals(Settings.GRIB_MODEL_WW3, settings.gribModel);
		assertEquals(3, settings.forecastDays);
		assertEquals(0.25f, settings.forecastResolution, 0f);
		assertEquals(0.5f, settings.animationInterval, 0f);
		assertEquals(grib.getPath(), settings.lastOpenedGribFile);
		// the request of a file that no longer exists is dropped; lookups ignore case
		assertEquals(1, settings.gribRequests.size());
		assertEquals("http://127.0.0.1:8080/gfs", ((WebRequest) settings.gribRequests.get(grib.getPath().toUpperCase())).getUrl());
	}
}
