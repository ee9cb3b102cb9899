/*
 * Robolectric tests of the screens around downloads and settings. DownloadSettingsActivity must
 * write the chosen model, parameters, resolution, interval and days both to the Settings singleton
 * and to the default SharedPreferences when it pauses, and must pick valid GFS defaults for each
 * edition. MapDownloadActivity asks for location permission, and its My Location item centres the
 * map on the last known fix. SettingsActivity stores list choices as ints and passes every change
 * on to Settings. Further tests cover opening help and about from GribManagerActivity's menu and
 * AppRater's launch-count and elapsed-time rule. The edition switch comes from
 * GribManagerTest.setFreeVersion and is reset in a finally block.
 */
package com.jaldetor.pocketgrib;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldetor.pocketgrib.grib.GribManagerTest;
import com.jaldetor.pocketgrib.widgets.SimpleRadioGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Download settings, my location, the settings screen, help, about and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preference store, which the tests read to confirm what the screens saved.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Spinner selections and other UI callbacks are posted to the main looper, so tests call this
	 * after each change before they check the result.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadSettingsSaveTheChosenModelParametersResolutionIntervalAndDays() {
		ActivityController<DownloadSettingsActivity> controller = Robolectric.buildActivity(DownloadSettingsActivity.class).setup();
		DownloadSettingsActivity activity = controller.get();
		((Spinner) activity.findViewById(R.id.gribModelSpinner)).setSelection(1); // COAMPS: wind and pressure
		idle();
		// The parameter check box is found by its text, so the test does not depend on where it
		// sits in the layout.
		View parameters = activity.findViewById(R.id.parametersLayout);
		ArrayList<View> found = new ArrayList<View>();
		parameters.findViewsWithText(found, "Pressure", View.FIND_VIEWS_WITH_TEXT);
		CheckBox pressure = (CheckBox) found.get(0);
		// Pressure starts checked for COAMPS; the click clears it, which leaves only wind
		// (downloadWeather 1).
		assertTrue(pressure.isChecked());
		pressure.performClick();
		RadioGroup resolutions = activity.findViewById(R.id.forecastResolutionRadioGroup);
		// The label is checked before the click, so a change in button order fails here and not in
		// the saved value.
		assertEquals("0.5\u00b0", ((RadioButton) resolutions.getChildAt(1)).getText().toString());
		resolutions.getChildAt(1).performClick();
		RadioGroup intervals = activity.findViewById(R.id.forecastIntervalRadioGroup);
		assertEquals("12h", ((RadioButton) intervals.getChildAt(2)).getText().toString());
		intervals.getChildAt(2).performClick();
		Spinner days = activity.findViewById(R.id.forecastDaysSpinner);
		assertEquals("2 days", days.getItemAtPosition(1).toString());
		days.setSelection(1);
		idle();
		// Pausing is what saves, so every assertion below depends on this call.
		controller.pause();

		Settings settings = Settings.getInstance();
		assertEquals(Settings.GRIB_MODEL_COAMPS, settings.gribModel);
		assertEquals(1, settings.downloadWeather); // wind only
		assertEquals(0.5f, settings.forecastResolution, 0);
		assertEquals(12, settings.forecastInterval);
		assertEquals(2, settings.forecastDays);
		// A default of -1 makes a missing key fail rather than pass.
		assertEquals(Settings.GRIB_MODEL_COAMPS, preferences.getInt("gribModel", -1));
		assertEquals(1, preferences.getInt("downloadWeather", -1));
		assertEquals(0.5f, preferences.getFloat("forecastResolution", -1), 0);
		assertEquals(12, preferences.getInt("forecastInterval", -1));
		assertEquals(2, preferences.getInt("forecastDays", -1));
	}

	/** A saved resolution the model does not offer leaves no button checked, and the group says so. */
	@Test
	public void aResolutionTheModelDoesNotOfferLeavesNoneChecked() {
		Settings.getInstance().forecastResolution = 0.5f; // free GFS offers 1 and 2
		DownloadSettingsActivity activity = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get();
		SimpleRadioGroup resolutions = activity.findViewById(R.id.forecastResolutionRadioGroup);
		// No button matches 0.5, so the group reports a null tag for the checked button.
		assertNull(resolutions.getCheckedRadioButtonTag());
	}

	/** In another model and then GFS again, GFS's defaults are ones the edition offers, and leaving the screen keeps them. */
	@Test
	public void switchingBackToGfsSetsTheEditionsDefaults() throws Exception {
		try {
			// Runs the same switch for the free edition and then for the full one.
			for (boolean free : new boolean[] { true, false }) {
				GribManagerTest.setFreeVersion(free);
				ActivityController<DownloadSettingsActivity> controller = Robolectric.buildActivity(DownloadSettingsActivity.class).setup();
				Spinner models = controller.get().findViewById(R.id.gribModelSpinner);
				// Index 1 is another model; index 0 is GFS again.
				models.setSelection(1);
				idle();
				models.setSelection(0);
				idle();
				controller.pause();
				assertEquals(Settings.GRIB_MODEL_GFS, Settings.getInstance().gribModel);
				// The free edition's GFS defaults are 1.0° and 2 days; the full edition's are 0.5°
				// and 4 days.
				assertEquals(free ? 1.0f : 0.5f, Settings.getInstance().forecastResolution, 0);
				assertEquals(free ? 2 : 4, Settings.getInstance().forecastDays);
			}
		} finally {
			// Restores the free edition for later tests, even when an assertion fails.
			GribManagerTest.setFreeVersion(true);
		}
	}

	/**
	 * Sets both providers' last known fixes, clicks menu item 103, and checks that the map centre
	 * is within 0.05° of the expected point.
	 */
	private static void clickMyLocationWith(MapDownloadActivity activity, Location gps, Location network, double latitude, double longitude) {
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// A null location leaves that provider with no last known fix.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		shadowOf(activity).clickMenuItem(103);
		IGeoPoint centre = ((MapView) activity.findViewById(R.id.downloadMapView)).getMapCenter();
		assertEquals(latitude, centre.getLatitude(), 0.05);
		assertEquals(longitude, centre.getLongitude(), 0.05);
	}

	/**
	 * Builds a Location with only a provider and coordinates set.
	 */
	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	/** The download map asks for location; once granted, My Location centres the map on the GPS fix, else the network's. */
	@Test
	public void myLocationCentresTheDownloadMapOnTheLastKnownLocation() {
		// Location has not been granted yet, so setup records a request for both fine and coarse
		// location.
		MapDownloadActivity activity = Robolectric.buildActivity(MapDownloadActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, request.requestedPermissions);

		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// The test delivers the grant itself, with one result for each requested permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// With a GPS fix and no network fix, the map centres on the GPS point.
		clickMyLocationWith(activity, fix(LocationManager.GPS_PROVIDER, 17.0, -61.8), null, 17.0, -61.8);
		// The second call runs on the same activity, so the centre really has to move from the GPS
		// point to the network one.
		clickMyLocationWith(activity, null, fix(LocationManager.NETWORK_PROVIDER, 43.3, -8.4), 43.3, -8.4);
	}

	/** List preferences store ints (Settings reads them with getInt), and every change reaches Settings. */
	@Test
	public void aPreferenceChangedOnTheSettingsScreenReachesSettings() {
		// The int is stored before the screen opens; the entry shown must then read mmHg, so the
		// screen maps stored ints to its string entries.
		preferences.edit().putInt("unitsPressure", 2).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference windUnits = (ListPreference) activity.findPreference("unitsWindSpeed");
		assertEquals("mmHg", ((ListPreference) activity.findPreference("unitsPressure")).getEntry().toString());

		// ListPreference takes a string value; the lines below check that it is stored as the int
		// 6 and copied into Settings.
		windUnits.setValue("6");
		assertEquals(6, preferences.getInt("unitsWindSpeed", -1));
		assertEquals(6, Settings.getInstance().unitsWindSpeed);
		// unitsPressure keeps its value from before, since only the wind unit was changed.
		assertEquals(2, Settings.getInstance().unitsPressure);
		((CheckBoxPreference) activity.findPreference("displayUTCTime")).setChecked(true);
		assertTrue(Settings.getInstance().displayUTCTime);
	}

	@Test
	public void helpAndAboutOpenFromTheMenu() {
		GribManagerActivity activity = Robolectric.buildActivity(GribManagerActivity.class).setup().get();
		// Menu item 201 must start HelpActivity, and 203 below must start AboutActivity.
		shadowOf(activity).clickMenuItem(201);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The captured intent is built into a real activity, so the help page's text is checked as
		// it is displayed.
		TextView helpText = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.pageTextView);
		assertTrue(helpText.getText().toString().startsWith("GRIB files"));

		shadowOf(activity).clickMenuItem(203);
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		TextView aboutText = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.pageTextView);
		assertTrue(aboutText.getText().toString().startsWith("PocketGrib 1.0"));
	}

	/** The rate prompt waits for 7 launches over 3 days; "No, thanks" ends it for good. */
	@Test
	public void ratePromptComesAfterSevenLaunchesOverThreeDaysUntilDeclined() {
		SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Seven launches on the same day are not enough, since fewer than three days have passed
		// since the first launch.
		for (int i = 0; i < 7; i++) {
			AppRater.appLaunched(app);
		}
		assertNull(ShadowDialog.getLatestDialog());
		// Moves the first launch four days back, past the three-day limit.
		rater.edit().putLong("firstLaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		// This launch goes through GribManagerActivity, which must now show the prompt.
		Robolectric.buildActivity(GribManagerActivity.class).setup();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The negative button is "No, thanks"; idling lets its handler run.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Clears the recorded dialogs, so any dialog seen after this must come from the next
		// launch.
		ShadowDialog.reset();

		Robolectric.buildActivity(GribManagerActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
