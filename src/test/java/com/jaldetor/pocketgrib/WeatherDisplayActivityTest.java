/*
 * Drives WeatherDisplayActivity under Robolectric with a GRIB loaded into the app's shared
 * WeatherManager, then reads text, visibility and layout off the map, meteogram and data table
 * tabs and the layers and legend dialogs. Before each test, loadGribAndShowIt turns on UTC display
 * and calls show. show loads the file synchronously and only then builds the activity, so its
 * screens are built from the loaded cubes. settle runs the paused main looper for one simulated
 * second after a click or tab change, so posted UI work has run before anything is asserted. The
 * activity reads the same manager and Settings instance the tests use.
 */
package com.jaldetor.pocketgrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.pocketgrib.grib.GribManager;
import com.jaldetor.pocketgrib.meteogram.WeatherGraphView;
import com.jaldetor.pocketgrib.weather.WeatherManager;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The weather map, layers and legend, meteogram and data table on screens.grb (make.sh there):
 * 4 frames 12 hours apart from 2024-03-01 06:00 UTC, wind, pressure and temperature; the map
 * centres on 49N 4W, where U = 3.04 and V = 4.04 m/s.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDisplayActivityTest {
	/**
	 * The application's own manager, so assertions on it check the data the activity was built
	 * from.
	 */
	private WeatherManager weatherManager;
	private WeatherDisplayActivity activity;

	@Before
	public void loadGribAndShowIt() throws Exception {
		weatherManager = ((PocketGribApp) RuntimeEnvironment.getApplication()).getWeatherManager();
		// Set before show so the date label renders in UTC, making "06:00 UTC" independent of the
		// host time zone.
		Settings.getInstance().displayUTCTime = true;
		show("screens.grb");
	}

	private void show(String name) throws Exception {
		File grib = GribManagerActivityTest.copyGrib("/screens/" + name, name, 1000000000000L);
		// The delegate turns any load failure into an AssertionError, so a bad resource fails here
		// rather than showing an empty screen; the activity is built right after the call, relying
		// on loadGrib having filled the manager by then.
		GribManager.loadGrib(grib.getPath(), weatherManager, new GribManager.WeatherRequesterDelegate() {
			public boolean shouldStop() { return false; }
			public void didProgress(float status) { }
			public void didFinishLoading() { }
			public void didFailWithMessage(String message) { throw new AssertionError(message); }
		});
		// setup() takes the activity through create, start and resume, so its fragments exist once
		// the looper has settled.
		activity = Robolectric.buildActivity(WeatherDisplayActivity.class).setup().get();
		settle();
	}

	private static void settle() {
		// Advances the paused main looper by one second of simulated time, running posted and
		// delayed tasks that fall inside it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View tab(int index, String tag) {
		// The fragment's view exists only after settle has let the tab's fragment transaction run,
		// hence the order of these steps.
		activity.getActionBar().setSelectedNavigationItem(index);
		settle();
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		return fragment.getView();
	}

	@Test
	public void mapTabShowsTheFrameDateAndTheValuesAtTheLocation() {
		View map = activity.getFragmentManager().findFragmentByTag("map").getView();
		// The file's first frame: 06:00 on 1 March 2024, a Friday.
		assertEquals("Fri 01-Mar 06:00 UTC", ((TextView) map.findViewById(R.id.dateTextView)).getText().toString());
		assertEquals(49.0, activity.getLocation().latitude, 0.1);
		assertEquals(-4.0, activity.getLocation().longitude, 0.1);
		// 5.06 m/s is 9.8 knots
		assertTrue(((TextView) map.findViewById(R.id.weatherInfoLabel1)).getText().toString().startsWith("9.8kts@"));
		assertEquals("1010.0hPa", ((TextView) map.findViewById(R.id.weatherInfoLabel2)).getText().toString());
		assertEquals("6.9\u00b0C", ((TextView) map.findViewById(R.id.weatherInfoLabel3)).getText().toString());
		// Three cubes are loaded, so the fourth info label has nothing to show and is hidden.
		assertEquals(View.GONE, map.findViewById(R.id.weatherInfoLabel4).getVisibility());
	}

	/** layers.grb (make.sh in screens) holds all ten layer types: the tenth, 500 hPa height, takes the tenth slot. */
	@Test
	public void mapTabShowsAValueForEachOfTheTenLayerTypes() throws Exception {
		// Loads a second file and builds a new activity for it, on the same shared manager.
		show("layers.grb");
		View map = activity.getFragmentManager().findFragmentByTag("map").getView();
		assertEquals(10, weatherManager.getWeatherCubes().size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.weatherInfoLabel10).getVisibility());
		assertTrue(((TextView) map.findViewById(R.id.weatherInfoLabel10)).getText().toString().startsWith("5500"));
	}

	@Test
	public void forwardsAndBackwardsButtonsStepByTheDisplayInterval() {
		View map = activity.getFragmentManager().findFragmentByTag("map").getView();
		TextView date = map.findViewById(R.id.dateTextView);
		// Frames are 12 hours apart, but one click moves 3 hours, 06:00 to 09:00, so the step
		// follows the display interval rather than the file's spacing.
		map.findViewById(R.id.forwardsButton).performClick();
		settle();
		assertEquals("Fri 01-Mar 09:00 UTC", date.getText().toString());
		// Backwards undoes the step exactly, returning to the first frame.
		map.findViewById(R.id.backwardsButton).performClick();
		settle();
		assertEquals("Fri 01-Mar 06:00 UTC", date.getText().toString());
	}

	@Test
	public void thePointerMarksTheMapCentreWhereTheValuesAreRead() {
		View map = activity.getFragmentManager().findFragmentByTag("map").getView();
		View mapView = map.findViewById(R.id.mapView);
		View pointer = map.findViewById(R.id.pointerView);
		assertEquals(View.VISIBLE, pointer.getVisibility());
		// A laid-out pointer has a width, so the centre checks below compare real positions.
		assertTrue(pointer.getWidth() > 0);
		// Both centres use integer division the same way, so they must agree to the pixel.
		assertEquals(mapView.getLeft() + mapView.getWidth() / 2, pointer.getLeft() + pointer.getWidth() / 2);
		assertEquals(mapView.getTop() + mapView.getHeight() / 2, pointer.getTop() + pointer.getHeight() / 2);
	}

	/**
	 * Play steps the frame by 2 hours per second at most (animation interval setting 1): each step
	 * of d ms waits d ms before the next, the first 250 ms after Play.
	 */
	@Test
	public void pauseStopsTheFrameAtOnceAndPlayAgainRunsOneLoop() throws Exception {
		WeatherMapFragment fragment = (WeatherMapFragment) activity.getFragmentManager().findFragmentByTag("map");
		View play = fragment.getView().findViewById(R.id.playButton);
		Date first = fragment.getCurrentDate();
		play.performClick();
		// A real sleep: playback advances without settle being called, so the frame moves on real
		// time.
		Thread.sleep(1000);
		play.performClick(); // Pause
		// Read right after Pause; equality a second later shows no step runs once paused.
		Date paused = fragment.getCurrentDate();
		assertTrue(paused.after(first));
		Thread.sleep(1000);
		assertEquals(paused, fragment.getCurrentDate());

		long start = System.currentTimeMillis();
		play.performClick();
		Thread.sleep(2000);
		long advance = fragment.getCurrentDate().getTime() - paused.getTime();
		long elapsed = System.currentTimeMillis() - start;
		play.performClick();
		// At 2 hours per real second, each elapsed ms allows 7200 ms of forecast; 150 ms of slack
		// covers the clicks. For example 2000 ms elapsed allows at most 7200 * 2150 = 15,480,000
		// ms, 4.3 hours.
		assertTrue(advance + " ms in " + elapsed + " ms", advance > 0 && advance <= 7200 * (elapsed + 150));
	}

	@Test
	public void legendDialogShowsOneLegendPerLoadedCube() {
		// Menu item 102 opens the dialog holding legendLinearLayout; it is fetched as the latest
		// dialog once the looper has settled.
		shadowOf(activity).clickMenuItem(102);
		settle();
		ViewGroup legends = ShadowDialog.getLatestDialog().findViewById(R.id.legendLinearLayout);
		// One legend per loaded cube: wind, pressure and temperature make three.
		assertEquals(3, legends.getChildCount());
	}

	@Test
	public void layersDialogTurnsALayerOffInSettings() {
		assertTrue(Settings.getInstance().displayPressure);
		shadowOf(activity).clickMenuItem(101);
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView layers = dialog.findViewById(R.id.layersListView);
		int pressure = 0;
		// Finds the Pressure row by its text, not by a fixed position, so the list's order does
		// not matter.
		while (!"Pressure".equals(layers.getItemAtPosition(pressure))) {
			pressure++;
		}
		assertTrue(layers.isItemChecked(pressure));
		// Unchecks the row; Settings changes only when the positive button is pressed below.
		layers.performItemClick(layers.getChildAt(pressure), pressure, pressure);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertFalse(Settings.getInstance().displayPressure);
		// Wind stays on: only the clicked layer is turned off.
		assertTrue(Settings.getInstance().displayWind);
	}

	@Test
	public void meteogramTabHoldsOneGraphPerLoadedCube() {
		ViewGroup graphs = tab(1, "meteogram").findViewById(R.id.graphsLayout);
		int count = 0;
		for (int i = 0; i < graphs.getChildCount(); i++) {
			// Only WeatherGraphView children are counted; other children of the layout are
			// ignored.
			count += graphs.getChildAt(i) instanceof WeatherGraphView ? 1 : 0;
		}
		assertEquals(3, weatherManager.getWeatherCubes().size());
		assertEquals(3, count);
	}

	@Test
	public void dataTableHasOneRowPerForecastTimeUnderDayHeaders() {
		StickyListHeadersListView table = tab(2, "dataTable").findViewById(R.id.dataTableListView);
		StickyListHeadersAdapter adapter = table.getAdapter();
		// Four frames, 06h and 18h on 1 and 2 March, give four rows.
		assertEquals(4, adapter.getCount());
		HashSet<Long> headers = new HashSet<Long>();
		String[] hours = new String[4];
		for (int i = 0; i < 4; i++) {
			headers.add(adapter.getHeaderId(i));
			hours[i] = ((TextView) adapter.getView(i, null, table).findViewById(R.id.hoursTextView)).getText().toString();
		}
		assertEquals("06h 18h 06h 18h", String.join(" ", hours));
		// Two header ids, one per day, and rows 0 and 1 share the first.
		assertEquals(2, headers.size());
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
		View header = adapter.getHeaderView(2, null, table);
		// Row 2 is the first row of the second day, 2 March 2024.
		assertTrue(((TextView) header.findViewById(R.id.text)).getText().toString().contains("March 2, 2024"));
		assertEquals("(kts)", ((TextView) header.findViewById(R.id.windUnitsHeaderTextView)).getText().toString());
	}
}
