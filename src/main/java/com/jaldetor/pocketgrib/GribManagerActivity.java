/*
 * Lists the downloaded GRIB files in the app's external files folder, newest first, and opens,
 * deletes or re-downloads them. A tap or an incoming file URI goes to openGribFile, which saves
 * the path in Settings and starts a GribLoaderThread. A download request comes back from
 * MapDownloadActivity or from a row's refresh button and goes to downloadWeatherRequest. That
 * method saves the bytes to a timestamped file, stores the request in Settings under the file's
 * path, and then opens the file. gribInfoList is the list the adapter displays, and onDestroy
 * stops any loader thread or downloader still held in the fields.
 */
package com.jaldetor.pocketgrib;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jaldetor.pocketgrib.GribInfoAdapter.OnRefreshButtonClickedListener;
import com.jaldetor.pocketgrib.grib.GribInfo;
import com.jaldetor.pocketgrib.grib.GribManager;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.downloaders.GribServerDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.GribServerRequest;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsRequest;
import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader.WeatherDownloaderDelegate;
import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader.WeatherRequest;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GribManagerActivity extends Activity {
	private static final String TAG = GribManagerActivity.class.getSimpleName();

	/**
	 * Item id for the long-press menu built in onCreateContextMenu and checked in
	 * onContextItemSelected.
	 */
	private static final int MENU_CONTEXT_DELETE = 1;

	/**
	 * Options menu ids; MENU_DOWNLOAD also shares the default branch in onOptionsItemSelected.
	 */
	private static final int MENU_DOWNLOAD = 101;
	private static final int MENU_HELP = 201;
	private static final int MENU_SETTINGS = 202;
	private static final int MENU_ABOUT = 203;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int MAP_DOWNLOAD_REQUEST = 10;

	private static final int RC_EXTERNAL_STORAGE = 1;

	/**
	 * Taken from PocketGribApp in onCreate and handed to every GribLoaderThread.
	 */
	private WeatherManager weatherManager;

	private ListView gribInfoListView;
	/**
	 * Created by the first progress callback of a download; the finish and fail callbacks dismiss
	 * it and set it back to null.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The loader thread most recently started by openGribFile; onDestroy stops it if it is still
	 * alive.
	 */
	private GribLoaderThread gribLoaderThread;
	/**
	 * Downloader for the download in progress, or null when there is none; both callbacks clear it
	 * so onDestroy only stops a live download.
	 */
	private WeatherDownloader weatherDownloader;

	/**
	 * Keyed by file path; the delete handler removes the deleted file's entry.
	 */
	private HashMap<String, GribInfo> gribInfoMap = new HashMap<String, GribInfo>();
	/**
	 * The adapter is built on this exact list, so updateFileList clears and refills it instead of
	 * replacing it; replacing it would leave the adapter showing the old list.
	 */
	private ArrayList<GribInfo> gribInfoList = new ArrayList<GribInfo>();

	private void disableScreenRotation() {
		Log.d(TAG, "disableScreenRotation()");
	}

	/**
	 * A GribServerRequest gets a GribServerDownloader, and any other request type falls to
	 * SaildocsDownloader.
	 */
	private void downloadWeatherRequest(WeatherRequest request) {
		if (request instanceof GribServerRequest) {
			weatherDownloader = new GribServerDownloader();
		} else {
			weatherDownloader = new SaildocsDownloader();
		}

		disableScreenRotation();

		weatherDownloader.downloadRequest(request, new WeatherDownloaderDelegate() {
			@Override
			public void downloaderDidFailWithMessage(final String msg) {
				Log.d(TAG, "downloaderdidFailWithMessage: " + msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				weatherDownloader = null;
				ActivityUtilities.showAlertDialog(GribManagerActivity.this, "Error loading GRIB file", msg, "OK");
			}

			@Override
			public void downloaderDidFinishDownloadingData(WeatherDownloader weatherDownloader, byte[] bytes) {
				Log.d(TAG, "downloaderDidFinishDownloadingData");
				// This stays GFS if the downloader is neither known type. It is used as an index
				// into GRIB_MODEL_SHORT_DESC.
				int gribModel = Settings.GRIB_MODEL_GFS;
				if (weatherDownloader instanceof GribServerDownloader) {
					gribModel = ((GribServerRequest) weatherDownloader.getRequest()).getGribModel();
				} else if (weatherDownloader instanceof SaildocsDownloader) {
					gribModel = ((SaildocsRequest) weatherDownloader.getRequest()).getGribModel();
				}

				// The name takes the form model-yyyyMMdd-HHmmss.grb, so two downloads of one model
				// in the same second get the same name, and FileOutputStream truncates and
				// overwrites the first file.
				DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
				Date date = new Date();
				String filename = WeatherUtils.GRIB_MODEL_SHORT_DESC[gribModel] + "-" + df.format(date) + ".grb";
				// This is the same folder that updateFileList scans, so the new file appears in
				// the list on the next refresh.
				File destFile = new File(getApplicationContext().getExternalFilesDir(null), filename);
				OutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(destFile));
				} catch (FileNotFoundException e) {
					downloaderDidFailWithMessage("Unable to open file for writing: " + filename);
					GribManagerActivity.this.weatherDownloader = null;
					return;
				}

				try {
					bos.write(bytes);
				} catch (IOException e) {
					downloaderDidFailWithMessage("Unable to write GRIB file to: " + filename);
					GribManagerActivity.this.weatherDownloader = null;
					return;
				} finally {
					try {
						bos.close();
					} catch (IOException e) {
						// nothing interesting to do
					}
				}

				Log.d(TAG, "Saving request: " + weatherDownloader.getRequest());
				// Keying the request by the absolute path lets the row's refresh button look it up
				// and run it again, and it is saved to preferences straight away.
				Settings.getInstance().gribRequests.put(destFile.getAbsolutePath(), weatherDownloader.getRequest());
				Settings.getInstance().saveApplicationSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				GribManagerActivity.this.weatherDownloader = null;
				// The downloaded file is opened only while the activity is not finishing.
				if (!GribManagerActivity.this.isFinishing()) {
					openGribFile(destFile.getAbsolutePath());
				}
			}

			@Override
			public void downloaderDidUpdateProgress(float progress, String status, String fileSizeText) {
				Log.d(TAG, "downloaderDidUpdateProgress: " + progress + " " + status);
				// The first report with progress 0 gets a spinner dialog.
				if (progressDialog == null && progress == 0.0f) {
					progressDialog = new ProgressDialog(GribManagerActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle("Downloading GRIB file");
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.show();
				} else if (progressDialog != null && progressDialog.isIndeterminate() && progress > 0.0f || progressDialog == null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					progressDialog = new ProgressDialog(GribManagerActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setTitle("Downloading GRIB file");
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.show();
				}
				// The status message is set only when status is non-empty; otherwise the previous
				// message stays.
				if (status != null && !status.equals("")) {
					progressDialog.setMessage(status);
				}
				// Progress is a fraction scaled against a max of 100, so 0.37 shows as 37.
				progressDialog.setProgress((int) (progress * 100));
			}
		});
	}

	private void enableScreenRotation() {
		Log.d(TAG, "enableScreenRotation()");
	}

	@AfterPermissionGranted(RC_EXTERNAL_STORAGE)
	private void requestStoragePermissions() {
		String[] perms = {WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			Log.d(getClass().toString(), "App has permission(s):" + perms);
			updateFileList();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.external_storage_rationale), RC_EXTERNAL_STORAGE, perms);
		}
	}

	private void timeTrig() {
		long t0 = System.currentTimeMillis();
		for (int j = 0; j < 10000; ++j) {
			for (int i = 0; i < 360; ++i) {
				WeatherUtils.sin(i, 25);
			}
		}
		long t1 = System.currentTimeMillis();
		Log.d(TAG, "time WeatherUtils " + (t1 - t0));
	}

	private void timeTrigJava() {
		long t0 = System.currentTimeMillis();
		for (int j = 0; j < 10000; ++j) {
			for (int i = 0; i < 360; ++i) {
				Math.sin(Math.toRadians(i));
			}
		}
		long t1 = System.currentTimeMillis();
		Log.d(TAG, "time Java " + (t1 - t0));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from MapDownloadActivity is handled, and its intent must carry a
		// Serializable extra named "weatherRequest".
		if (requestCode == MAP_DOWNLOAD_REQUEST && resultCode == Activity.RESULT_OK) {
			Log.d("TAG", "onActivityResult: DOWNLOAD_REQUEST " + data);
			WeatherRequest weatherRequest = (WeatherRequest) data.getSerializableExtra("weatherRequest");
			downloadWeatherRequest(weatherRequest);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged:" + newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes gribInfoList, because the adapter displays that same list.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == MENU_CONTEXT_DELETE) {
			GribInfo selectedGribInfo = gribInfoList.get(info.position);
			String filePath = selectedGribInfo.filePath;
			Log.d(TAG, "Deleting file: " + filePath);
			File file = new File(filePath);
			// If the delete fails, the list and map stay unchanged and both an alert and a toast
			// report the path. If it succeeds, the row is removed from both collections and the
			// adapter is notified.
			if (!file.delete()) {
				ActivityUtilities.showAlertDialog(this, "Error", "Unable to delete file: " + filePath, "OK");
				Toast toast = Toast.makeText(getApplicationContext(), "Unable to delete file: " + filePath, Toast.LENGTH_LONG);
				toast.show();
			} else {
				gribInfoMap.remove(filePath);
				gribInfoList.remove(info.position);
				((ArrayAdapter<GribInfo>) gribInfoListView.getAdapter()).notifyDataSetChanged();
				Toast toast = Toast.makeText(getApplicationContext(), "File " + file.getName() + " deleted", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: " + this);

		setContentView(R.layout.grib_manager);
		// This cast requires the application class to be PocketGribApp.
		weatherManager = ((PocketGribApp) getApplicationContext()).getWeatherManager();

		requestStoragePermissions();
		// The list is filled before the adapter is created, so the first layout already shows the
		// files.
		updateFileList();

		GribInfoAdapter adapter = new GribInfoAdapter(this, R.layout.grib_info_row, gribInfoList, new OnRefreshButtonClickedListener() {
			@Override
			public void onRefreshButtonClicked(String gribFilePath) {
				// Only files downloaded through this screen have a saved request, so refresh does
				// nothing for any other file.
				WeatherRequest request = Settings.getInstance().gribRequests.get(gribFilePath);
				if (request != null) {
					downloadWeatherRequest(request);
				}
			}
		});

		gribInfoListView = (ListView) findViewById(R.id.gribInfoListView);
		gribInfoListView.setAdapter(adapter);
		gribInfoListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final GribInfo gi = (GribInfo) gribInfoListView.getItemAtPosition(position);
				openGribFile(gi.filePath);
			}
		});
		// Registering the list routes long presses to onCreateContextMenu.
		registerForContextMenu(gribInfoListView);

		// The URI's decoded path is used as a file path, so "%20" becomes a space. It is opened
		// only if that file exists.
		Uri data = getIntent().getData(); // returns null if no data is found
		if (data != null) {
			String filePath = data.getPath();
			if (filePath.length() > 0) {
				File f = new File(filePath);
				if (f.exists()) {
					openGribFile(filePath);
				}
			}
		} else {
			// This branch runs only when the activity starts without a file URI; in that case an
			// empty list shows the hint toast and the app-rating check runs.
			if (gribInfoList.size() == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "To download a GRIB file touch the '+' button", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			AppRater.appLaunched(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Builds the menu only for the file list, with the pressed file's name as the header.
		if (v.getId() == R.id.gribInfoListView) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			GribInfoAdapter gribInfoAdapter = (GribInfoAdapter) gribInfoListView.getAdapter();
			GribInfo selectedGribInfo = gribInfoAdapter.getItem(info.position);

			menu.setHeaderTitle(selectedGribInfo.getFileName());
			menu.add(0, MENU_CONTEXT_DELETE, 0, "Delete");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Download is the only item asked to appear in the action bar, and only when there is
		// room.
		item = menu.add(0, MENU_DOWNLOAD, 0, "Download");
		item.setIcon(R.drawable.ic_menu_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0, MENU_SETTINGS, 0, "Settings");
		item.setIcon(R.drawable.ic_menu_preferences);
		item = menu.add(0, MENU_HELP, 0, "Help");
		item.setIcon(R.drawable.ic_menu_help);
		item = menu.add(0, MENU_ABOUT, 0, "About");
		item.setIcon(R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Asks any running loader or download to stop and drops both references before the
		// activity is destroyed.
		if (gribLoaderThread != null && gribLoaderThread.isAlive()) {
			gribLoaderThread.requestStop();
			gribLoaderThread = null;
		}
		if (weatherDownloader != null) {
			weatherDownloader.requestStop();
			weatherDownloader = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			return true;
		case MENU_SETTINGS:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		case MENU_ABOUT:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			return true;
		case MENU_DOWNLOAD:
		// Any unknown item id falls through to the download screen, whose result comes back to
		// onActivityResult.
		default:
			Intent mapDownloadIntent = new Intent(this, MapDownloadActivity.class);
			startActivityForResult(mapDownloadIntent, MAP_DOWNLOAD_REQUEST);
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions needs the result so it can call the method annotated with
		// RC_EXTERNAL_STORAGE.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Files can change while other screens are in front, so the list is re-read on every
		// resume and the adapter is told of it.
		updateFileList();
		((ArrayAdapter<GribInfo>) gribInfoListView.getAdapter()).notifyDataSetChanged();
		gribInfoListView.invalidateViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");

		FlurryAgent.onEndSession(this);
	}

	public void openGribFile(String filename) {
		Log.d(TAG, "Opening GRIB file: " + filename);
		// The path is stored as the last opened file and saved before loading starts, and every
		// call starts a new loader thread.
		Settings.getInstance().lastOpenedGribFile = filename;
		Settings.getInstance().saveApplicationSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		gribLoaderThread = new GribLoaderThread(this, filename, weatherManager, "Loading GRIB file");
		gribLoaderThread.start();
	}

	public void updateFileList() {
		Log.d(TAG, "updateFileList");
		gribInfoList.clear();
		// listFiles returns null if the folder cannot be read, and the check below then leaves the
		// list empty.
		File[] files = getApplicationContext().getExternalFilesDir(null).listFiles(new GribFilter());
		if (files != null && files.length > 0) {
			for (File f : files) {
				GribInfo gi = GribManager.getGribInfo(f.getAbsolutePath());

				gribInfoList.add(gi);
			}
		}

		// newest files first
		Collections.sort(gribInfoList, new Comparator<GribInfo>() {
			@Override
			public int compare(GribInfo gribInfo1, GribInfo gribInfo2) {
				// Sorts by modified date, descending: a file modified later sorts ahead of an
				// older one. If either date is null, the pair counts as equal.
				if (gribInfo1.fileDateModified != null && gribInfo2.fileDateModified != null) {
					return gribInfo2.fileDateModified.compareTo(gribInfo1.fileDateModified);
				}
				return 0;
			}
		});
	}
}
