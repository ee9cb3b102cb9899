/*
 * Robolectric tests that drive GribManagerActivity with test GRIB resources copied into the app's
 * external files folder. They check the file list's order and row text, the storage permission
 * request, the refresh on resume, opening a file by a tap or by a VIEW intent, the error alert for
 * a bad file, and deleting through the context menu. Most tests grant WRITE_EXTERNAL_STORAGE
 * before building the activity so that the folder is read during setup. Loading a file finishes
 * later, so the tests that open one poll the main looper with short sleeps until a started screen
 * or an alert appears.
 */
package com.jaldetor.pocketgrib;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The GRIB file list, opening a file, deleting a file. */
@RunWith(RobolectricTestRunner.class)
public class GribManagerActivityTest {
	/**
	 * The Robolectric application: its external files folder is what the list shows, and its
	 * shadow records granted permissions and started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Copies a test GRIB file (resource path) into the app's files folder. */
	static File copyGrib(String resource, String name, long lastModified) throws Exception {
		// The file goes into getExternalFilesDir(null), the folder the activity lists;
		// REPLACE_EXISTING lets a name be copied over again.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		Files.copy(GribManagerActivityTest.class.getResourceAsStream(resource), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The timestamp sets the list order, newest first: a file stamped 1100000000000 is listed
		// above one stamped 1000000000000.
		file.setLastModified(lastModified);
		return file;
	}

	/** Runs the main looper until the app starts another screen, and returns that intent (null if none). */
	static Intent waitForStartedScreen() throws InterruptedException {
		// 400 rounds of 25 ms give roughly ten seconds of wall time before the method gives up and
		// returns null.
		for (int i = 0; i < 400; i++) {
			// Runs work posted to the main thread, such as the step that starts the next screen
			// once a file has loaded.
			shadowOf(Looper.getMainLooper()).idle();
			// Each call removes the intent from the queue, so an intent with no component is
			// dropped and the next one is checked in a later round.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				return intent;
			}
			Thread.sleep(25);
		}
		return null;
	}

	/**
	 * Granting first means the activity's permission check passes during setup and the folder is
	 * read at once.
	 */
	private GribManagerActivity startWithPermission() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(GribManagerActivity.class).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheFolderFilesNewestFirstWithModelAndDate() throws Exception {
		// notes.txt is a third file in the folder, so a count of 2 shows that non-GRIB files are
		// left out.
		copyGrib("/grib/gfs.grb", "gfs.grb", 1000000000000L);
		copyGrib("/grib/ww3.grb", "ww3.grib", 1100000000000L);
		new File(app.getExternalFilesDir(null), "notes.txt").createNewFile();
		ListView list = startWithPermission().findViewById(R.id.gribInfoListView);

		assertEquals(2, list.getCount());
		// A null convertView makes the adapter build a fresh row for position 0.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ww3.grib", text(row, R.id.fileNameTextView));
		// reference time 2024-03-01 06:00 UTC, shown in the device's time zone
		String day = new SimpleDateFormat("dd-MMM").format(new Date(1709272800000L));
		// The detail text is also the failure message, so a mismatch shows what was displayed;
		// both test files share the same reference day.
		assertTrue(text(row, R.id.gribDetailTextView), text(row, R.id.gribDetailTextView).startsWith("WW3 " + day));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("gfs.grb", text(row, R.id.fileNameTextView));
		assertTrue(text(row, R.id.gribDetailTextView), text(row, R.id.gribDetailTextView).startsWith("GFS " + day));
	}

	/** Storage permission is asked first; granting it runs the permission method again, which reads the folder. */
	@Test
	public void emptyFolderShowsTheHintAndGrantingStorageRefreshesTheList() throws Exception {
		// No permission has been granted here, so setup shows the empty-folder hint and records a
		// permission request.
		GribManagerActivity activity = Robolectric.buildActivity(GribManagerActivity.class).setup().get();
		assertEquals("To download a GRIB file touch the '+' button", ShadowToast.getTextOfLatestToast());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

		// The file is copied after the first read, so the count of 1 can only come from the read
		// after the grant.
		copyGrib("/grib/gfs.grb", "gfs.grb", 1000000000000L);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The test delivers the grant itself by calling the callback with the recorded request
		// code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(1, ((ListView) activity.findViewById(R.id.gribInfoListView)).getAdapter().getCount());
	}

	/** A file saved while another screen is in front (a finished download) is listed on return. */
	@Test
	public void aFileSavedWhileAwayIsListedOnReturn() throws Exception {
		copyGrib("/grib/gfs.grb", "gfs.grb", 1000000000000L);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ActivityController<GribManagerActivity> controller = Robolectric.buildActivity(GribManagerActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.gribInfoListView);
		// Lets the first layout pass run, so the list already has its rows before the app leaves
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();

		copyGrib("/grib/ww3.grb", "ww3.grb", 1100000000000L);
		// Pause then resume stands in for another screen coming to the front and going away; the
		// new file must be picked up in onResume.
		controller.pause().resume();
		// the user drags the list at once, before the next layout pass
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 50 px drag down, 10 ms after the down event.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// getChildCount counts rows that are laid out, not adapter items, so this checks that the
		// visible list was refreshed and not only the adapter.
		assertEquals(2, list.getChildCount());
		assertEquals("ww3.grb", text(list.getChildAt(0), R.id.fileNameTextView));
	}

	@Test
	public void tappingARowLoadsTheFileAndOpensTheDisplayWithThreeTabs() throws Exception {
		File grib = copyGrib("/grib/gfs.grb", "gfs.grb", 1000000000000L);
		ListView list = startWithPermission().findViewById(R.id.gribInfoListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// A null result here makes the next line throw, which fails the test when no screen
		// starts.
		Intent intent = waitForStartedScreen();
		assertEquals(WeatherDisplayActivity.class.getName(), intent.getComponent().getClassName());
		// The Settings singleton records the path of the file that was loaded.
		assertEquals(grib.getAbsolutePath(), Settings.getInstance().lastOpenedGribFile);
		ActionBar actionBar = Robolectric.buildActivity(WeatherDisplayActivity.class, intent).setup().get().getActionBar();
		assertEquals(3, actionBar.getTabCount());
		// Joining the three tab texts checks their order in one assertion.
		assertEquals("Map Meteogram Data", actionBar.getTabAt(0).getText() + " " + actionBar.getTabAt(1).getText() + " " + actionBar.getTabAt(2).getText());
	}

	/** Android hands a .grb file URI to the app (the VIEW filter), which loads and shows it. */
	@Test
	public void aGribFileViewedFromAnotherAppResolvesToTheAppWhichOpensIt() throws Exception {
		// Android's pathPattern matching stops at the path's first '.', so the file lies in Download
		File grib = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gfs.grb");
		// Creates the public Download folder in case it is missing.
		grib.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/grib/gfs.grb"), grib.toPath());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(grib));
		// resolveActivity matches the intent against the manifest's filters; the message is the
		// file path.
		assertEquals(grib.getPath(), GribManagerActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// The same folder with a .txt name must match no activity.
		assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(grib.getParent(), "notes.txt"))), 0));

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(GribManagerActivity.class, view).setup();
		assertEquals(WeatherDisplayActivity.class.getName(), waitForStartedScreen().getComponent().getClassName());
		assertEquals(grib.getAbsolutePath(), Settings.getInstance().lastOpenedGribFile);
	}

	/** Started with a file URI as data, the app loads that file; a bad file shows the error alert. */
	@Test
	public void aBadFileGivenAsIntentDataShowsTheErrorAlert() throws Exception {
		File bad = new File(app.getExternalFilesDir(null), "bad.grb");
		Files.write(bad.toPath(), "not a GRIB file".getBytes());
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// It is the data URI that is loaded; the action is plain ACTION_MAIN.
		Robolectric.buildActivity(GribManagerActivity.class, new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(bad))).setup();

		// Polls up to 400 times, 25 ms apart, until the latest dialog is an AlertDialog.
		for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Error loading GRIB file", shadowOf(alert).getTitle().toString());
		// A failed load must start no other screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void deleteFromTheRowsContextMenuRemovesTheFileAndItsRow() throws Exception {
		File older = copyGrib("/grib/gfs.grb", "gfs.grb", 1000000000000L);
		File newer = copyGrib("/grib/ww3.grb", "ww3.grb", 1100000000000L);
		ListView list = startWithPermission().findViewById(R.id.gribInfoListView);
		// Runs the layout pass so getChildAt returns real rows.
		shadowOf(Looper.getMainLooper()).idle();

		// Child 1 is the older gfs.grb, since the list shows the newest first.
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("gfs.grb", shadowOf(menu).getTitle().toString());
		// Item 0 of the context menu is the delete action.
		shadowOf(menu).clickOnItem(0);

		assertFalse(older.exists());
		assertTrue(newer.exists());
		// The list shrinks at once, without restarting the activity.
		assertEquals(1, list.getCount());
		assertEquals("ww3.grb", text(list.getAdapter().getView(0, null, list), R.id.fileNameTextView));
	}
}
