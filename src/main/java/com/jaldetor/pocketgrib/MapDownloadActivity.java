/*
 * Shows a map on which the user frames the area to download. The visible screen corners become a
 * CoordinateRegion, and an info panel (model, forecast, estimated size, latitude and longitude
 * span, weather icons) is recomputed from that region and the Settings singleton on each map
 * change and on resume. The download button turns the region and Settings into a serializable
 * request, returns it in the "weatherRequest" extra with RESULT_OK, and finishes. While the map is
 * dragged, the offline coastline overlay draws in quick mode, and one shared Timer schedules a
 * full redraw 500 ms after the finger lifts. The Timer is cancelled in onDestroy. Location
 * permission, the my-location overlay and the analytics session follow the activity lifecycle.
 */
package com.jaldetor.pocketgrib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jaldetor.pocketgrib.overlays.MapOverlay;
import com.jaldetor.pocketgrib.overlays.SectionGSHHSMapOverlay;
import com.jaldetor.pocketgrib.resources.WeatherResources;
import com.jaldetor.pocketgrib.weather.downloaders.GribServerRequest;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsDownloader;
import com.jaldetor.pocketgrib.weather.downloaders.SaildocsRequest;
import com.jaldetor.pocketgrib.weather.downloaders.WeatherDownloader;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;
import com.jaldetor.pocketgrib.widgets.SimpleMapView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MapDownloadActivity extends Activity {
	private static final String TAG = MapDownloadActivity.class.getSimpleName();

	private static final int MENU_MY_LOCATION = 103;
	private static final int MENU_SETTINGS = 102;
	
	private static final int MENU_HELP = 201;
	private static final int MENU_ABOUT = 203;
	
	private SimpleMapView downloadMapView;
	private LocationListener myLocationListener;
	private LocationManager myLocationManager;
	private MyLocationNewOverlay myLocationOverlay;
	private ArrayList<ImageView> downloadInfoIcons;
	
	private MapOverlay mapOverlay;
	/** One timer for the full-detail redraws, cancelled in onDestroy. */
	private Timer redrawTimer = new Timer();

	private static final int RC_COARSE_AND_FINE_LOCATION = 2;
	private static final int DOWNLOAD_REQUEST = 10;
	private static final int DOWNLOAD_SETTINGS_REQUEST = 20;

	@SuppressLint("MissingPermission")
	private void centerOnMyLocation() {
		Location lastKnownLocation = null;
		// The GPS provider needs fine location; the network provider, asked only when GPS has no
		// fix, works with coarse location
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			lastKnownLocation = ((LocationManager)getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (lastKnownLocation == null && EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			lastKnownLocation = ((LocationManager)getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastKnownLocation != null) {
			// Degrees become integer microdegrees for GeoPoint: latitude 43.5 becomes 43500000,
			// and anything finer than a microdegree is cut off.
			GeoPoint point = new GeoPoint((int)(lastKnownLocation.getLatitude() * 1E6), (int)(lastKnownLocation.getLongitude() * 1E6));
			downloadMapView.getController().setCenter(point);
		}
	}
	
	private void createMapOverlay() {
		// Old MapOverlay instances are first collected in a separate list and then removed, so the
		// overlay list is not changed while it is being iterated. Repeated calls therefore leave
		// just one map overlay.
		ArrayList<Object> overlaysToDelete = new ArrayList<Object>();
		for (Object overlay : downloadMapView.getOverlays()) {
			if (overlay instanceof MapOverlay) overlaysToDelete.add(overlay);
		}
		for (Object overlay : overlaysToDelete) {
			downloadMapView.getOverlays().remove(overlay);
		}

		mapOverlay = new SectionGSHHSMapOverlay(getApplicationContext(), downloadMapView, getApplicationContext().getResources().getDisplayMetrics().density);
		mapOverlay.setVisible(Settings.getInstance().displayOfflineMap);
		// Inserting at index 0 draws the coastline map first, underneath the my-location overlay
		// added earlier in onCreate.
		downloadMapView.getOverlays().add(0, (Overlay) mapOverlay);
	}
	
	private void createMyLocationOverlay() {
		myLocationOverlay = new MyLocationNewOverlay(downloadMapView);
		// This only sets the initial state; onPause and onResume switch it again later.
		if (Settings.getInstance().showUserLocation) {
			myLocationOverlay.enableMyLocation();
		} else {
			myLocationOverlay.disableMyLocation();
		}
		downloadMapView.getOverlays().add(myLocationOverlay);
    }
	
	private void populateInfo() {
		Settings settings = Settings.getInstance();
		
		// The region is the screen rectangle projected to geographic coordinates: pixel (0,0)
		// gives the north-west corner, and (width,height) gives the south-east corner.
		IGeoPoint topLeft = downloadMapView.getProjection().fromPixels(0, 0);
		IGeoPoint bottomRight = downloadMapView.getProjection().fromPixels(downloadMapView.getWidth(), downloadMapView.getHeight());
		CoordinateRegion region = new CoordinateRegion(topLeft, bottomRight);
		
		((TextView)findViewById(R.id.modelTextView)).setText(WeatherUtils.GRIB_MODEL_SHORT_DESC[settings.gribModel]);
		((TextView)findViewById(R.id.forecastTextView)).setText(settings.forecastDays + " days @ " + settings.forecastInterval + "hrs x " + settings.forecastResolution + "\u00b0");
		((TextView)findViewById(R.id.estimatedSizeTextView)).setText((SaildocsDownloader.estimatedDownloadSizeForRegion(region) / 1000) + "KB");
		((TextView)findViewById(R.id.longitudeSpanTextView)).setText(WeatherUtils.degreesToMinutesLongitude(topLeft.getLongitudeE6() / 1E6, 0, false) + "-" + WeatherUtils.degreesToMinutesLongitude(bottomRight.getLongitudeE6() / 1E6, 0, false));
		((TextView)findViewById(R.id.latitudeSpanTextView)).setText(WeatherUtils.degreesToMinutesLatitude(topLeft.getLatitudeE6() / 1E6, 0, false) + "-" + WeatherUtils.degreesToMinutesLatitude(bottomRight.getLatitudeE6() / 1E6, 0, false));
		
		ArrayList<Integer> downloadWeatherIcons = WeatherResources.weatherIcons(settings.downloadWeather);
		// There are seven fixed icon slots. With three weather icons, slots 0–2 get images and are
		// shown, and slots 3–6 are hidden. Icons beyond the seventh are not shown.
		for (int s = 0; s < downloadInfoIcons.size(); s++) {
			downloadInfoIcons.get(s).setVisibility(s > downloadWeatherIcons.size() - 1 ? View.GONE : View.VISIBLE);
			if(s < downloadWeatherIcons.size()) downloadInfoIcons.get(s).setImageResource(downloadWeatherIcons.get(s));
		}
	}
	
	@AfterPermissionGranted(RC_COARSE_AND_FINE_LOCATION)
	private void requestLocationPermission() {

		String[] perms =  {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

		// If both permissions are already held, the method only logs. Otherwise the system prompt
		// appears, and its answer comes back through onRequestPermissionsResult.
		if (EasyPermissions.hasPermissions(this, perms)) {
			Log.d(getClass().toString(), "App has permission(s):"+perms);
			
		} else {
			// Ask for the location permissions
			EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
					RC_COARSE_AND_FINE_LOCATION, perms);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_download);
		
		downloadMapView = (SimpleMapView)findViewById(R.id.downloadMapView);
		downloadMapView.setMultiTouchControls(true);
		// Zoom is limited to levels 3 through 18 and starts at 6.
		downloadMapView.setMinZoomLevel(3.0);
		downloadMapView.setMaxZoomLevel(18.0);
		downloadMapView.getController().setZoom(6.0);
		downloadMapView.setOnMapChangeListener(new SimpleMapView.OnMapChangeListener() {
			@Override
			public void onMapChange(MapView mapView) {
				populateInfo();
			}
		});
		
		downloadMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below lets the map still handle every gesture; this listener
				// only switches the overlay's drawing mode.
				int action = event.getAction();
				switch(action) {
				case MotionEvent.ACTION_UP:
					// The task runs on the Timer's own thread, which is why it redraws with
					// postInvalidate. Each finger lift schedules another task, and earlier pending
					// tasks still run.
					redrawTimer.schedule(new TimerTask() {
			            @Override
			            public void run() {
			                mapOverlay.setDrawnQuickly(false);
			                downloadMapView.postInvalidate();
			            }
			        }, 500);
					break;

				case MotionEvent.ACTION_MOVE:
					// Quick drawing stays on until the delayed task after the next finger lift
					// turns it off.
					mapOverlay.setDrawnQuickly(true);
					break;
				}
				return false;
			}
		});
		
		downloadInfoIcons = new ArrayList<ImageView>(10);
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon1));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon2));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon3));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon4));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon5));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon6));
		downloadInfoIcons.add((ImageView)findViewById(R.id.downloadInfoIcon7));
		
		downloadMapView.setBuiltInZoomControls(false);
		createMyLocationOverlay();
		createMapOverlay();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		((Button)findViewById(R.id.downloadButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView mapView = (MapView)findViewById(R.id.downloadMapView);
				IGeoPoint topLeft = mapView.getProjection().fromPixels(0, 0);
				IGeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

				Serializable weatherRequest = null;
				try {
					// WW3MED builds a GribServerRequest and every other model builds a
					// SaildocsRequest. If either constructor throws, the activity stays open and
					// shows the message.
					weatherRequest = Settings.getInstance().gribModel == Settings.GRIB_MODEL_WW3MED ?
							new GribServerRequest(new CoordinateRegion(topLeft, bottomRight), Settings.getInstance()) :
							new SaildocsRequest(new CoordinateRegion(topLeft, bottomRight), Settings.getInstance());

					// The caller reads the request from the "weatherRequest" extra, so that key
					// and the Serializable type must stay in step with it.
					Intent data = new Intent();
					data.putExtra("weatherRequest", weatherRequest);
					setResult(RESULT_OK, data);
					finish();
				} catch (WeatherDownloader.InvalidWeatherRequestException e) {
					new AlertDialog.Builder(MapDownloadActivity.this)
							.setTitle("Error")
							.setMessage(e.getMessage())
							.setNegativeButton("Ok", null)
							.show();
				}
			}
		});
		// The info panel is filled once at start, before any map change event arrives.
		populateInfo();
		// Ask for location permission
		requestLocationPermission();
		// This runs right after the permission request, before the user answers, so on a first
		// launch without permission the map stays where it is. The My Location menu item can
		// center it later.
		centerOnMyLocation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Show 2 SHOW_AS_ACTION_IF_ROOM actions
		menu.add(0, MENU_MY_LOCATION, 0, "My Location").setIcon(
				R.drawable.ic_menu_mylocation).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
				R.drawable.ic_menu_preferences).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Show expanded actions
		menu.add(0, MENU_HELP, 0, "Help").setIcon(R.drawable.ic_menu_help);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MY_LOCATION:
			centerOnMyLocation();
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, DownloadSettingsActivity.class));
			break;
		case MENU_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			// Any other id, including the action bar's up arrow, goes back. No result is set on
			// that path, so the caller gets RESULT_CANCELED.
			onBackPressed();
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, which enables or disables my location again from the current setting.
		myLocationOverlay.disableMyLocation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwarding the result lets EasyPermissions trigger the @AfterPermissionGranted method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Settings may have changed in DownloadSettingsActivity, so the info panel, location
		// display and offline map visibility are all re-read from Settings here.
		populateInfo();
		
		if (Settings.getInstance().showUserLocation) {
			myLocationOverlay.enableMyLocation();
		} else {
			myLocationOverlay.disableMyLocation();
		}
		
		mapOverlay.setVisible(Settings.getInstance().displayOfflineMap);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// The analytics session starts here and ends in onStop, so the two calls stay paired with
		// the activity's visible lifetime.
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer discards pending redraw tasks and ends its thread. A cancelled
		// Timer cannot take new tasks, so it must not be scheduled after this point.
		redrawTimer.cancel();
	}
}
