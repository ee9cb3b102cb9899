/*
 * Robolectric tests of GribManagerActivity's download flow against WeatherServiceStandIn. Before
 * each test, both service URL settings point at it, Settings is reloaded, storage writes are
 * allowed and the activity is built. Tests then set fields of the Settings singleton directly
 * before downloading. downloadFromMap drives the "+" menu to MapDownloadActivity and passes its
 * result back. waitForDownload pumps the main looper until the display opens or an alert appears,
 * and grbFiles checks how many files the app folder holds.
 */
package com.jaldetor.pocketgrib;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.downloaders.GribServerRequest;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsRequest;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import p3.GribFile;
import weatherservice.WeatherServiceStandIn;

/** "+" then "Download" on the map, and a row's refresh, against the services' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GribDownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WeatherServiceStandIn standIn;
	private GribManagerActivity activity;
	private File folder;

	@Before
	public void startStandInAndApp() throws Exception {
		standIn = new WeatherServiceStandIn(0);
		// commit writes at once, so loadSettings on the next line sees both URLs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gribServerUrl", standIn.gribServerUrl())
				.putString("saildocsUrl", standIn.saildocsUrl()).commit();
		Settings.getInstance().loadSettings(PreferenceManager.getDefaultSharedPreferences(app));
		// The download writes into the external files folder, so this permission must be granted
		// before the activity starts.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity = Robolectric.buildActivity(GribManagerActivity.class).setup().get();
		folder = app.getExternalFilesDir(null);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	@Test
	public void saildocsDownloadIsSavedOpenedAndRefreshed() throws Exception {
		downloadFromMap(40, -5, 6);
		File[] files = grbFiles(1);
		assertTrue(files[0].getName().startsWith("GFS-"));
		// With the default settings, wind, pressure and rain are loaded but no waves, as the
		// checks below show.
		WeatherManager weather = ((PocketGribApp) app).getWeatherManager();
		assertNotNull(weather.getWindCube());
		assertNotNull(weather.getPressCube());
		assertNotNull(weather.getPrecipCube());
		assertNull(weather.getWaveCube());
		// gribRequests maps each file's absolute path to the request that made it, which is what a
		// row's refresh button sends again.
		assertTrue(Settings.getInstance().gribRequests.get(files[0].getAbsolutePath()) instanceof SaildocsRequest);

		Thread.sleep(1000); // the file name has the time to the second
		// onResume is called directly so the list is rebuilt with the new file, and populateItems
		// creates the row views that getChildAt(0) needs.
		activity.onResume();
		ListView list = (ListView) activity.findViewById(R.id.gribInfoListView);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.refreshButton).performClick();
		waitForDownload();
		// The refresh adds a second file; in name order it is expected second.
		File[] refreshed = grbFiles(2);
		assertTrue(Settings.getInstance().gribRequests.get(refreshed[1].getAbsolutePath()) instanceof SaildocsRequest);
	}

	@Test
	public void gribServerDownloadOfWavesIsSavedAndOpened() throws Exception {
		Settings.getInstance().gribModel = Settings.GRIB_MODEL_WW3MED;
		Settings.getInstance().downloadWeather = 16;
		Settings.getInstance().forecastResolution = 0.25f;
		downloadFromMap(38, 15, 6);
		File[] files = grbFiles(1);
		assertTrue(files[0].getName().startsWith("WW3MED-"));
		// The saved file's grid spacing must match the 0.25 degree resolution that was requested.
		assertEquals(0.25, new GribFile(files[0].getPath()).getRecord(1).getGrid().getDx(), 1e-6);
		assertNotNull(((PocketGribApp) app).getWeatherManager().getWaveCube());
		assertTrue(Settings.getInstance().gribRequests.get(files[0].getAbsolutePath()) instanceof GribServerRequest);
	}

	@Test
	public void failuresShowTheirMessageAndSaveNothing() throws Exception {
		Settings.getInstance().gribModel = Settings.GRIB_MODEL_WW3MED;
		Settings.getInstance().downloadWeather = 16;
		downloadFromMap(66, 10, 6); // reaches north of the model's 66N
		assertAlert("No data exists for this weather model in the location you have requested");

		Settings.getInstance().gribModel = Settings.GRIB_MODEL_GFS;
		Settings.getInstance().downloadWeather = 7;
		// A null active network makes PocketGribApp.isNetworkAvailable return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		downloadFromMap(40, -5, 6);
		assertAlert("Internet connection not currently available.");

		Settings.getInstance().forecastResolution = 0.25f;
		// Around 0,0 at zoom 2 with a 0.25 degree grid, the estimate exceeds the 2,000,000-byte
		// limit. The map stays open with the alert and returns no OK result, so no download
		// starts.
		MapDownloadActivity map = downloadFromMap(0, 0, 2);
		assertFalse(map.isFinishing());
		assertEquals("Download size too large (>2000kB). Try a smaller region, lower res, larger interval or less parameters.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// WW3MED's finest grid, longest days and shortest interval over all of its area
		Settings.getInstance().gribModel = Settings.GRIB_MODEL_WW3MED;
		Settings.getInstance().downloadWeather = 16;
		Settings.getInstance().forecastResolution = 0.2f;
		Settings.getInstance().forecastDays = 5;
		Settings.getInstance().forecastInterval = 3;
		map = downloadFromMap(45, 15, 3);
		assertFalse(map.isFinishing());
		assertEquals("Download size too large (>2000kB). Try a smaller region, lower res, larger interval or less parameters.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// None of the four failed attempts may leave a file behind.
		grbFiles(0);
	}

	/** "+" opens the map, centred and zoomed as given; "Download" there hands its request back. */
	private MapDownloadActivity downloadFromMap(double latitude, double longitude, double zoom) throws Exception {
		// 101 is the id of the "+" menu item; the activity starts the map for a result.
		shadowOf(activity).clickMenuItem(101);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		MapDownloadActivity map = Robolectric.buildActivity(MapDownloadActivity.class, started.intent).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.downloadMapView);
		mapView.getController().setZoom(zoom);
		mapView.getController().setCenter(new GeoPoint(latitude, longitude));
		map.findViewById(R.id.downloadButton).performClick();
		// Only an OK result is handed back and waited on. Otherwise the map is returned as it
		// stands so the caller can check its alert.
		if (shadowOf(map).getResultCode() == Activity.RESULT_OK) {
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
			waitForDownload();
		}
		return map;
	}

	/** Runs the app until the downloaded file is opened or an error shows. */
	private void waitForDownload() throws InterruptedException {
		// Up to 600 rounds of 50 ms, about 30 s. If neither end appears the method just returns,
		// and the caller's checks then fail.
		for (int i = 0; i < 600; i++) {
			// idle runs the tasks posted to the main thread, such as alerts sent through
			// runOnUiThread from the download thread.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The start of WeatherDisplayActivity marks that the downloaded file was opened.
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(WeatherDisplayActivity.class.getName())) {
				return;
			}
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog shown while downloading, so it must not end the
			// wait.
			if (alert != null && alert.isShowing() && !(alert instanceof ProgressDialog)) {
				return;
			}
			Thread.sleep(50);
		}
	}

	private void assertAlert(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		// Dismissed so that a later waitForDownload does not stop at once on this still-showing
		// alert.
		alert.dismiss();
		grbFiles(0);
	}

	/** The app folder's GRIB files, oldest first, after checking their count. */
	private File[] grbFiles(int count) {
		// Sorting by path gives a fixed order, so callers can index the files.
		File[] files = folder.listFiles(new GribFilter());
		Arrays.sort(files);
		assertEquals(count, files.length);
		return files;
	}
}
