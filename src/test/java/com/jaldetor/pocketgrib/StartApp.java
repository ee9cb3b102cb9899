package com.jaldetor.pocketgrib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weatherservice.WeatherServiceStandIn;

/**
 * The start command, not a test (the default test run leaves it out):
 *   mvn -B test -Dtest=StartApp [-Dgrib=path/to/file.grb]
 * starts the launcher activity under Robolectric as Android does, grants the permission it asks
 * for as a user would, lets the app run until it settles, and writes a PNG of each screen it
 * shows under target/screens/, printing their paths. With -Dgrib the file's URI is the launch
 * intent's data, so the app opens that file. The download services' stand-in runs meanwhile and
 * the app's service address settings point at it; with -Ddownload the run presses "+" on the file
 * list, then "Download" on the map as it opens, so the app downloads, saves and opens a file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
	private final File dir = new File("target/screens");
	private int screens;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GribManagerActivity.class);
		String grib = System.getProperty("grib", "");
		if (!grib.isEmpty()) {
			intent.setData(Uri.fromFile(new File(grib).getAbsoluteFile()));
		}
		dir.mkdirs();
		WeatherServiceStandIn standIn = new WeatherServiceStandIn(0);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		preferences.edit().putString("gribServerUrl", standIn.gribServerUrl()).putString("saildocsUrl", standIn.saildocsUrl()).commit();
		Settings.getInstance().loadSettings(preferences);
		Activity activity = Robolectric.buildActivity(GribManagerActivity.class, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		if (Boolean.getBoolean("download")) {
			download(activity);
		}
		Toast shownToast = null;
		while (activity != null) {
			settle();
			String name = activity.getClass().getSimpleName();
			writeScreen(activity.getWindow().getDecorView(), name);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				writeScreen(dialog.getWindow().getDecorView(), name + "-dialog");
			}
			if (ShadowToast.getLatestToast() != shownToast) {
				shownToast = ShadowToast.getLatestToast();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			activity = nextActivity(app);
		}
		standIn.stop();
	}

	/** "+" on the file list, then "Download" on the map, whose request the list then downloads. */
	private void download(Activity list) throws Exception {
		settle();
		shadowOf(list).clickMenuItem(101); // GribManagerActivity's MENU_DOWNLOAD
		Activity map = nextActivity(list.getApplication());
		settle();
		writeScreen(map.getWindow().getDecorView(), "MapDownloadActivity");
		map.findViewById(R.id.downloadButton).performClick();
		shadowOf(list).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
	}

	/** The next screen the app started, built as Android starts it; null when there is none. */
	private Activity nextActivity(Application app) throws ClassNotFoundException {
		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (next != null && next.getComponent() == null); // the system's, e.g. the permission request
		if (next == null) {
			return null;
		}
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** Runs the main looper (and its clock) until no loading dialog shows, for one app second at least. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (i >= 10 && !(dialog instanceof ProgressDialog && dialog.isShowing())) {
				return;
			}
			Thread.sleep(100);
		}
	}

	private void writeScreen(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, ++screens + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
