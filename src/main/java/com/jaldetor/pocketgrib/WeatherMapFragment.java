/*
 * Shows a weather forecast on an osmdroid map and keeps a panel of readouts for the point under
 * the map centre in step with a chosen forecast time. The shared WeatherManager supplies the
 * frames. Stacked overlays draw the coastline map, the weather, a lat/long grid and the user's
 * position. The current date changes through the seek bar, the step, Now and Play buttons, or a
 * background animation task. Every change goes through setCurrentDate, which checks the date, and
 * then populateViewForCurrentDate, which repaints the date label, the overlay, the readouts and
 * the buttons on the UI thread.
 */
package com.jaldetor.pocketgrib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetor.pocketgrib.overlays.GridOverlay;
import com.jaldetor.pocketgrib.overlays.MapOverlay;
import com.jaldetor.pocketgrib.overlays.SectionGSHHSMapOverlay;
import com.jaldetor.pocketgrib.overlays.TouchListeningOverlay;
import com.jaldetor.pocketgrib.overlays.WeatherOverlay;
import com.jaldetor.pocketgrib.weather.CapeCube;
import com.jaldetor.pocketgrib.weather.CloudCoverCube;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.GeopotentialHeightCube;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.RelHumidityCube;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.Vector;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;
import com.jaldetor.pocketgrib.widgets.SimpleMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The layers dialog calls back through LayerDialogFragmentListener when it closes, so the map can
 * pick up the new layer settings.
 */
public class WeatherMapFragment extends Fragment implements LayerDialogFragment.LayerDialogFragmentListener {
	private static final String TAG = "WeatherMapFragment";

	private static final int MENU_LAYERS = 101;
	private static final int MENU_LEGEND = 102;
	private static final int MENU_HELP = 201;
	private static final int MENU_SETTINGS = 202;
	private static final int MENU_ABOUT = 203;
	private static final int SELECT_GRIB_FILE_REQUEST = 10;
	private static final int DOWNLOAD_REQUEST = 20;

	/**
	 * Passed to the layers dialog as its target request code, so onActivityResult can tell its
	 * result from any other.
	 */
	private static final int LAYERS_SETTINGS_REQUEST = 30;
	private static final int LAYERS_SETTINGS_RESPONSE = 10;

	private static final int DIALOG_DOWNLOAD = 30;
	private static final int DIALOG_LEGEND = 20;
	private static final int DIALOG_LAYERS = 10;
	private static final int DIALOG_PROGRESS = 0;

	/**
	 * A width in density-independent units; setupDateNavigationBar multiplies it by pixelDensity
	 * before comparing it with the screen width in pixels.
	 */
	private static final int MINIMUM_SCREEN_WIDTH_FOR_DATE_STEP_CONTROLS = 420;

	private SimpleMapView mapView;
	private WeatherOverlay weatherOverlay;
	private GridOverlay gridOverlay;
	private MapOverlay mapOverlay;

	private WeatherManager weatherManager;
	private ArrayList<TextView> weatherInfoLabels;
	private ArrayList<ImageView> weatherInfoIcons;
	private SeekBar dateSeekBar;
	private RelativeLayout parentLayout;
	/**
	 * Two formatters share the same pattern, with and without a zone name;
	 * populateViewForCurrentDate resets their time zones before each use and only touches them on
	 * the UI thread.
	 */
	private SimpleDateFormat MEDIUM_DATE_FORMAT_WITH_TZ = new SimpleDateFormat("EEE dd-MMM HH:mm z");
	private SimpleDateFormat MEDIUM_DATE_FORMAT = new SimpleDateFormat("EEE dd-MMM HH:mm");
	private MyLocationNewOverlay myLocationOverlay;

	private float pixelDensity;
	private Context context;
	/**
	 * Stays null until onStart, a restore, or a user action picks a forecast time; the readout and
	 * repaint code does nothing while it is null.
	 */
	private Date currentDate = null;
	/**
	 * Non-null only while the animation runs: startAnimation sets it and stopAnimation clears it,
	 * and the Play button uses that to decide whether to start or stop.
	 */
	private ScheduledThreadPoolExecutor animationExecutor;
	private double mapZoomLevel = 0;

	/**
	 * Removes any earlier grid overlays before adding a new one, so calling this again never
	 * stacks duplicate grids.
	 */
	private void createGridOverlay() {
		Iterator<Overlay> iter = mapView.getOverlays().iterator();
		while (iter.hasNext()) {
			Overlay overlay = iter.next();
			if (overlay instanceof GridOverlay) {
				iter.remove();
			}
		}

		// The grid is appended to the end of the list, so it sits above the overlays that the
		// other create methods insert at index 0.
		gridOverlay = new GridOverlay(context, context.getResources().getDisplayMetrics().density);
		gridOverlay.setVisible(Settings.getInstance().displayLatLongGrid);
		mapView.getOverlays().add(gridOverlay);

	}

	/**
	 * Like the grid, any earlier map overlay is removed first; visibility comes from the
	 * displayOfflineMap setting.
	 */
	private void createMapOverlay() {
		Iterator<Overlay> iter = mapView.getOverlays().iterator();
		while (iter.hasNext()) {
			Overlay overlay = iter.next();
			if (overlay instanceof MapOverlay) {
				iter.remove();
			}
		}

		mapOverlay = new SectionGSHHSMapOverlay(context, mapView, context.getResources().getDisplayMetrics().density);
		mapOverlay.setVisible(Settings.getInstance().displayOfflineMap);
		// Inserting at index 0 puts the coastline map at the bottom of the stack, because osmdroid
		// draws the overlay list from index 0 upward and the weather overlay was inserted before
		// it.
		mapView.getOverlays().add(0, (Overlay) mapOverlay);

	}

	/**
	 * Creates an overlay to show the user's current location
	 */
	private void createMyLocationOverlay() {
		// The overlay is built lazily because onPause discards it and onResume calls this method
		// again to rebuild it.
		if (myLocationOverlay == null)
			myLocationOverlay = new MyLocationNewOverlay(mapView);
		if (Settings.getInstance().showUserLocation) {
			// add and enable the my location overlay
			myLocationOverlay.setEnabled(true);
			myLocationOverlay.enableMyLocation();
			// Removing before adding keeps a single copy and moves it to the end of the list, so
			// the location marker draws above everything else.
			mapView.getOverlays().remove(myLocationOverlay);
			mapView.getOverlays().add(myLocationOverlay);
		} else {
			// remove and disable the my location overlay
			myLocationOverlay.setEnabled(false);
			myLocationOverlay.disableMyLocation();
		}

	}

	/**
	 * Adds an invisible overlay that only watches touches, so the heavy overlays can draw coarsely
	 * while a finger drags the map and return to full detail afterwards.
	 */
	private void createTouchListeningOverlay() {
		Iterator<Overlay> iter = mapView.getOverlays().iterator();
		while (iter.hasNext()) {
			Overlay overlay = iter.next();
			if (overlay instanceof TouchListeningOverlay) {
				iter.remove();
			}
		}

		TouchListeningOverlay touchListeningOverlay = new TouchListeningOverlay() {
			@Override
			public boolean onTouchEvent(MotionEvent e, final MapView mapView) {
				Log.i(WeatherMapFragment.TAG, "onTouchEvent:" + e);

				switch (e.getAction()) {
				case MotionEvent.ACTION_UP:
					Log.d(WeatherMapFragment.TAG, "Finger up");
					// On lift the weather overlay returns to its best quality at once; the map
					// overlay waits for the timer below.
					weatherOverlay.setDrawQuality(WeatherOverlay.DRAW_QUALITY_BEST);
					final Timer timer = new Timer();
					// The offline map returns to full quality 500 ms after the finger lifts, while
					// the weather overlay is restored at once. Each release starts a new Timer,
					// and the task runs on that timer's thread, hence postInvalidate rather than
					// invalidate; the task cancels its timer, which ends that thread.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							mapOverlay.setDrawnQuickly(false);
							mapView.postInvalidate();
							timer.cancel();

						}
					}, 500);
					break;

				case MotionEvent.ACTION_MOVE:
					Log.d(WeatherMapFragment.TAG, "Finger moving");
					// Every move event drops both overlays to their fast drawing, so panning stays
					// responsive until the finger is lifted.
					weatherOverlay.setDrawQuality(WeatherOverlay.DRAW_QUALITY_WORST);
					mapOverlay.setDrawnQuickly(true);
					break;

				}

				// Returning false leaves the event unconsumed, so the map's own scroll and pinch
				// handling still receive it.
				return false;
			}

			// Don't draw
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			}
		};
		// The dispatch order depends on the overlay list, and in that list this invisible overlay
		// comes first, before the map and weather overlays.
		mapView.getOverlays().add(0, touchListeningOverlay);
	}

	/**
	 * Replaces any earlier weather overlay with one bound to the shared WeatherManager and the
	 * given date; onCreateView passes null, and setCurrentDate supplies the real date later
	 * through updateWeatherOverlay.
	 */
	private void createWeatherOverlay(Date date) {
		Iterator<Overlay> iter = mapView.getOverlays().iterator();
		while (iter.hasNext()) {
			Overlay overlay = iter.next();
			if (overlay instanceof WeatherOverlay) {
				iter.remove();
			}
		}
		weatherOverlay = new WeatherOverlay(context, weatherManager, date, context.getResources()
				.getDisplayMetrics().density);
		mapView.getOverlays().add(0, weatherOverlay);

	}

	private boolean isAnyWeatherLayersVisible() {

		for (WeatherCube cube : weatherManager.getWeatherCubes()) {
			if (cube instanceof WindCube && Settings.getInstance().displayWind)
				return true;
			if (cube instanceof PressureCube && Settings.getInstance().displayPressure)
				return true;
			if (cube instanceof PrecipitationCube && Settings.getInstance().displayRain)
				return true;
			if (cube instanceof WaveCube && Settings.getInstance().displayWaves)
				return true;
			if (cube instanceof TemperatureCube && Settings.getInstance().displayAirTemp)
				return true;
			if (cube instanceof CloudCoverCube && Settings.getInstance().displayCloudCover)
				return true;
			if (cube instanceof RelHumidityCube && Settings.getInstance().displayRelHumidity)
				return true;
			if (cube instanceof CurrentCube && Settings.getInstance().displayCurrents)
				return true;
			if (cube instanceof CapeCube && Settings.getInstance().displayCape)
				return true;
			if (cube instanceof GeopotentialHeightCube && Settings.getInstance().displayGeopotentialHeight)
				return true;
		}
		return false;
	}

	/**
	 * Used to step through the available weather frames
	 * 
	 */
	private void moveDateBackwards() {
		Date newDate;
		Date previousDate = weatherManager.previousWeatherDatetimeBeforeDate(currentDate);
		Date desiredPreviousDate = new Date(currentDate.getTime() - Settings.getInstance().displayInterval * 60 * 60
				* 1000);
		// Steps back by displayInterval hours. Example: current time 12:00, interval 6, so the
		// target is 06:00. With frames every 3 h the previous frame, 09:00, is later than 06:00,
		// so the loop walks to 06:00 and stops because 03:00 is before the target. With frames
		// every 12 h the previous frame, 00:00, is not later, so the else branch takes 06:00 if
		// the manager reports weather there, or wraps to the last frame.
		if (previousDate != null && previousDate.getTime() > desiredPreviousDate.getTime()) {
			// check for more than 1 interval weather data available
			while (weatherManager.previousWeatherDatetimeBeforeDate(previousDate) != null
					&& weatherManager.previousWeatherDatetimeBeforeDate(previousDate).getTime() >= desiredPreviousDate
							.getTime())
				previousDate = weatherManager.previousWeatherDatetimeBeforeDate(previousDate);

			// The loop keeps the earliest frame still at or after the target, so a step never
			// jumps past the requested interval when finer frames exist.
			newDate = previousDate;
		} else {
			// Settings have larger interval than weather data. Move further
			// back to previous desired date or if
			// don't have it, take last available date
			if (weatherManager.hasWeather(desiredPreviousDate))
				newDate = desiredPreviousDate;
			else
				newDate = weatherManager.getLastWeatherDatetime();
		}

		setCurrentDate(newDate);
	}

	/**
	 * Used to step through the available grib frames
	 * 
	 */
	private void moveDateForwards() {
		final Date newDate;
		Date nextDate = weatherManager.nextWeatherDatetimeAfterDate(currentDate);
		Date desiredNextDate = new Date(currentDate.getTime() + Settings.getInstance().displayInterval * 60 * 60 * 1000);
		// Mirror of moveDateBackwards: it moves to the latest frame at or before current time plus
		// displayInterval hours, otherwise to that target if the manager reports weather there,
		// and otherwise it wraps to the first frame.
		if (nextDate != null && nextDate.getTime() < desiredNextDate.getTime()) {
			// check for more than 1 interval weather data available
			while (weatherManager.nextWeatherDatetimeAfterDate(nextDate) != null
					&& weatherManager.nextWeatherDatetimeAfterDate(nextDate).getTime() <= desiredNextDate.getTime())
				nextDate = weatherManager.nextWeatherDatetimeAfterDate(nextDate);

			newDate = nextDate;
		} else {
			// Settings have larger interval than weather data. Move ahead to
			// desired date or if
			// don't have it, take first available date
			if (weatherManager.hasWeather(desiredNextDate))
				newDate = desiredNextDate;
			else
				newDate = weatherManager.getFirstWeatherDatetime();
		}

		setCurrentDate(newDate);
	}

	/**
	 * Both the seek bar and the buttons are only updated when there is weather and a current date;
	 * otherwise they keep their previous state.
	 */
	private void setDateNavigationStates(View view) {
		if (weatherManager.hasWeather() && currentDate != null) {
			// setProgress here fires the seek bar listener with fromUser false, which that
			// listener ignores, so syncing the bar never feeds back into currentDate.
			dateSeekBar.setProgress(weatherManager.getIndexForDate(currentDate));
			if (currentDate != null && weatherManager.hasWeather(currentDate)) {
				((ImageButton) view.findViewById(R.id.playButton)).setEnabled(true);

			} else
				((ImageButton) view.findViewById(R.id.playButton)).setEnabled(false);

			// The Now button is shown only when the forecast covers the present moment, which is
			// the same check its click handler makes.
			if (weatherManager.hasWeather(new Date()))
				((ImageButton) view.findViewById(R.id.nowButton)).setVisibility(View.VISIBLE);

			// Don't show Now button, if there is no weather data available for
			// this time
			else
				((ImageButton) view.findViewById(R.id.nowButton)).setVisibility(View.GONE);

		}
	}

	/**
	 * Writes default layer choices into the shared Settings singleton from whichever cubes the
	 * manager holds; onCreateView calls it only on a fresh start, so a restored fragment keeps the
	 * user's layer choices.
	 */
	private void setWeatherLayersVisible() {

		Settings.getInstance().displayWind = weatherManager.getWindCube() != null ? true : false;
		Settings.getInstance().displayPressure = weatherManager.getPressCube() != null ? true : false;
		Settings.getInstance().displayWaves = weatherManager.getWaveCube() != null ? true : false;
		Settings.getInstance().displayCurrents = weatherManager.getCurrentCube() != null ? true : false;

		// Display precipitation, if present, otherwise cloud layers if present
		if (weatherManager.getPrecipCube() != null) {
			// Precipitation takes priority: cloud cover is switched off whenever rain data exists,
			// so the two shaded layers are never turned on together here.
			Settings.getInstance().displayRain = weatherManager.getPrecipCube() != null ? true : false;
			Settings.getInstance().displayCloudCover = false;
		} else {
			Settings.getInstance().displayRain = false;
			Settings.getInstance().displayCloudCover = weatherManager.getCloudCoverCube() != null ? true : false;
		}
		// Only display fine grained weather layers from single weather models
		// to avoid clutter

		// Handle single weather model layers
		if (weatherManager.getWeatherCubes().size() == 1) {
			// The temperature, humidity, CAPE and geopotential layers default to on only when
			// exactly one weather cube is loaded; with zero or several cubes all four start off.
			Settings.getInstance().displayAirTemp = weatherManager.getAirTempCube() != null ? true : false;
			Settings.getInstance().displayRelHumidity = weatherManager.getRelHumidityCube() != null ? true : false;
			Settings.getInstance().displayCape = weatherManager.getCapeCube() != null ? true : false;
			Settings.getInstance().displayGeopotentialHeight = weatherManager.getGeopotentialHeightCube() != null ? true
					: false;
		} else {
			Settings.getInstance().displayAirTemp = false;
			Settings.getInstance().displayRelHumidity = false;
			Settings.getInstance().displayCape = false;
			Settings.getInstance().displayGeopotentialHeight = false;
		}
	}

	/**
	 * Show or hide the date forwards/backwards buttons based on screen/scaled
	 * app settings.
	 */
	private void setupDateNavigationBar(View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		// The step buttons appear if the setting forces them or the screen is wide enough.
		// Example: at density 2.0 the threshold is 420 × 2 = 840 px, so a 1080 px wide screen
		// shows them and a 720 px one hides them.
		if (Settings.getInstance().alwaysDisplayForwardBackwardButtons
				|| screenWidth > (MINIMUM_SCREEN_WIDTH_FOR_DATE_STEP_CONTROLS * pixelDensity)) {
			((ImageButton) view.findViewById(R.id.forwardsButton)).setVisibility(View.VISIBLE);
			((ImageButton) view.findViewById(R.id.backwardsButton)).setVisibility(View.VISIBLE);
		} else {
			((ImageButton) view.findViewById(R.id.forwardsButton)).setVisibility(View.GONE);
			((ImageButton) view.findViewById(R.id.backwardsButton)).setVisibility(View.GONE);
		}
	}

	/** Shows the layer selection dialog */
	private void showLayersDialog() {
		// Create and show the dialog.
		LayerDialogFragment layerDialogFragment = new LayerDialogFragment();
		// Setting this fragment as the target lets the dialog report back to onActivityResult with
		// LAYERS_SETTINGS_REQUEST.
		layerDialogFragment.setTargetFragment(this, LAYERS_SETTINGS_REQUEST);
		layerDialogFragment.show(getFragmentManager(), "layers");
	}

	/** Shows the legend dialog */
	private void showLegendDialog() {
		getFragmentManager().beginTransaction();
		LegendDialogFragment legendDialogFragment = new LegendDialogFragment();
		legendDialogFragment.show(getFragmentManager(), "legend");
	}

	/**
	 * Starts play animation
	 * 
	 */
	private void startAnimation() {
		((ImageButton) getView().findViewById(R.id.playButton)).setImageDrawable(getResources().getDrawable(
				R.drawable.pause));
		// While animating, the weather overlay starts at medium quality and the map draws quickly;
		// WeatherAnimator then tunes the quality from the measured draw times.
		weatherOverlay.setDrawQuality(WeatherOverlay.DRAW_QUALITY_MEDIUM);
		mapOverlay.setDrawnQuickly(true);
		// A single-thread executor runs the animation steps one after another, off the UI thread.
		animationExecutor = new ScheduledThreadPoolExecutor(1);
		System.out.println("startAnimation interval: " + (int) (Settings.getInstance().animationInterval * 250));
		// The first step waits animationInterval × 250 ms, so a setting of 2 gives 500 ms. The
		// WeatherAnimator must be built after animationExecutor is assigned, because it captures
		// that field when constructed.
		animationExecutor.schedule(new WeatherAnimator(),
				(long) (Settings.getInstance().animationInterval * 250), TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops play animation
	 * 
	 */
	private void stopAnimation() {
		// Does nothing when no animation is running, so onPause and onDestroy can both call it
		// without harm.
		if (animationExecutor != null) {
			// shutdownNow drops the step already scheduled, so the frame stops moving at once.
			animationExecutor.shutdownNow();
			animationExecutor = null;
			((ImageButton) getView().findViewById(R.id.playButton)).setImageDrawable(getResources().getDrawable(
					R.drawable.play));
			// Puts both overlays back to full quality and redraws, undoing what startAnimation
			// set.
			weatherOverlay.setDrawQuality(WeatherOverlay.DRAW_QUALITY_BEST);
			mapOverlay.setDrawnQuickly(false);
			mapView.invalidate();
		}
	}

	/**
	 * postInvalidate rather than invalidate, because the animation thread reaches this through
	 * setCurrentDate as well as the UI thread.
	 */
	private void updateWeatherOverlay(Date date) {
		weatherOverlay.setCurrentDate(date);
		mapView.postInvalidate();

	}

	private void zoomToLocation(MapView mapView, LocationCoordinate2D location, double zoomLevel) {
		GeoPoint pt = new GeoPoint(location.latitude, location.longitude);
		mapView.getController().setCenter(pt);
		mapView.getController().setZoom(zoomLevel);
		populateWeatherInfo();
	}

	/** Zooms the map to show all weather data */
	private void zoomToWeather(WeatherManager weatherManager, final MapView mapView) {
		// The map centres on the weather data at once and the activity is told that location; the
		// zoom to the data's extent follows 500 ms later on the map's message queue.
		GeoPoint pt = new GeoPoint(weatherManager.getCenter().latitude, weatherManager.getCenter().longitude);
		mapView.getController().setCenter(pt);
		((WeatherDisplayActivity) getActivity()).setLocation(new LocationCoordinate2D(pt));

		final CoordinateRegion region = weatherManager.getRegion();
		mapView.postDelayed(new Runnable() {
			public void run() {
				// The span is shrunk by 2 on each axis before zooming, so a region 20 by 30 wide
				// asks osmdroid to fit 18 by 28.
				mapView.getController().zoomToSpan(region.span.latitudeDelta - 2, region.span.longitudeDelta - 2);
				populateWeatherInfo();
				Log.d(TAG, "mapView.postDelayed(new Runnable() - mapView.getController().zoomToSpan");

			};
		}, 500);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		((WeatherDisplayActivity) getActivity()).getLocation();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a RESULT_OK from the layers dialog triggers a redraw; other request codes and
		// cancelled results are ignored.
		if (requestCode == LAYERS_SETTINGS_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				mapView.postInvalidate();

			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate:" + this);

		// The WeatherManager belongs to the application object, so every fragment instance sees
		// the same loaded frames.
		weatherManager = ((PocketGribApp) getActivity().getApplicationContext()).getWeatherManager();
		pixelDensity = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
		// The application context is kept instead of the activity, and the overlays are built with
		// it.
		context = getActivity().getApplicationContext();
		// Without this call the framework would never call onCreateOptionsMenu for this fragment,
		// and the Layers and Legend items would not appear.
		setHasOptionsMenu(true);

	}

	// Settings menu items
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d(TAG, "onCreateOptionsMenu:" + menu.size());
		// The item ids added here are the ones onOptionsItemSelected switches on.
		menu.add(0, MENU_LAYERS, Menu.NONE, "Layers").setIcon(R.drawable.ic_menu_layers)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_LEGEND, Menu.NONE, "Legend").setIcon(R.drawable.ic_menu_key)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.weather_map, container, false);

		mapView = (SimpleMapView) view.findViewById(R.id.mapView);

		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		// The minimum zoom and the starting zoom are both 4, so the map starts fully zoomed out
		// and cannot go further.
		mapView.setMinZoomLevel(4.0);
		mapView.getController().setZoom(4.0);
		mapView.setTilesScaledToDpi(true);

		// Each scroll refreshes the readouts for the new centre and, when the centre is valid,
		// stores it in the activity and repaints for the current date.
		mapView.addMapListener(new MapListener() {
			public boolean onScroll(ScrollEvent e) {
				Log.i(TAG, "onScroll:" + e);
				populateWeatherInfo();
				LocationCoordinate2D currentCenter = new LocationCoordinate2D(mapView.getMapCenter());

				// Don't mess with location unless it's valid
				if (currentCenter.latitude == 0 && currentCenter.longitude == 0) {
					// A centre of exactly 0,0 is logged and not passed to the activity.
					Log.i(TAG, "Lat=0, Lon=0");
				} else {

					((WeatherDisplayActivity) getActivity()).setLocation(currentCenter);
					populateViewForCurrentDate();
				}
				return false;
			}

			public boolean onZoom(ZoomEvent e) {

				return false;
			}
		});

		// Ten label and icon slots, one per weather readout; populateWeatherInfo fills them in
		// order and hides the unused ones.
		weatherInfoLabels = new ArrayList<TextView>(10);
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel1));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel2));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel3));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel4));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel5));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel6));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel7));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel8));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel9));
		weatherInfoLabels.add((TextView) view.findViewById(R.id.weatherInfoLabel10));

		weatherInfoIcons = new ArrayList<ImageView>(10);
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon1));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon2));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon3));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon4));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon5));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon6));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon7));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon8));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon9));
		weatherInfoIcons.add((ImageView) view.findViewById(R.id.weatherInfoIcon10));

		dateSeekBar = (SeekBar) view.findViewById(R.id.dateSeekBar);
		// The bar's range covers one position per frame date: with 41 frames its progress runs
		// from 0 to 40, and getIndexForDate maps a date back to a position.
		dateSeekBar.setMax(weatherManager.getOrderedFrameDates().size() - 1);
		dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Only drags by the user change currentDate; programmatic setProgress calls from
				// setDateNavigationStates come through with fromUser false.
				if (fromUser) {
					ArrayList<Date> orderedDates = weatherManager.getOrderedFrameDates();
					// A progress past the end of the date list leaves currentDate unchanged but
					// still repaints.
					if (progress < orderedDates.size())
						currentDate = orderedDates.get(progress);
					populateViewForCurrentDate();
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		ImageButton nowButton = (ImageButton) view.findViewById(R.id.nowButton);
		nowButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The click only does something if the forecast covers the present; otherwise
				// currentDate stays as it is.
				if (weatherManager.hasWeather(new Date()))
					setCurrentDate(new Date());
			}
		});

		ImageButton playButton = (ImageButton) view.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (animationExecutor == null)
					startAnimation();
				else
					stopAnimation();
			}
		});

		ImageButton forwardsButton = (ImageButton) view.findViewById(R.id.forwardsButton);
		if (forwardsButton != null) // May be absent from the layout
			forwardsButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					moveDateForwards();

				}
			});

		ImageButton backwardsButton = (ImageButton) view.findViewById(R.id.backwardsButton);
		if (backwardsButton != null) // May be absent from the layout
			backwardsButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					moveDateBackwards();

				}
			});

		// The order matters: weather, map and touch overlays are each inserted at index 0 while
		// the grid and location overlays are appended, giving a final order of touch, map,
		// weather, grid, then location.
		createGridOverlay();
		createWeatherOverlay(null);
		createMyLocationOverlay();
		createMapOverlay();
		createTouchListeningOverlay();

		// Handle previous state being present
		if (savedInstanceState != null) {
			// A saved date is used only if weather is loaded; onStart then checks it again through
			// setCurrentDate.
			if (savedInstanceState.containsKey("currentDate") && weatherManager.hasWeather()) {
				Log.d(TAG, "Restoring currentDate: " + savedInstanceState.getSerializable("currentDate"));
				currentDate = (Date) savedInstanceState.getSerializable("currentDate");
			}
			if (savedInstanceState.containsKey("zoomLevel")) {
				mapView.getController().setZoom((Double) savedInstanceState.getSerializable("zoomLevel"));

			}

		} else {
			// Default layer visibility is chosen only on a first start, never on restore.
			setWeatherLayersVisible();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		stopAnimation();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		Log.d(TAG, "mapView zoomLevel: " + mapView.getZoomLevelDouble());

		// The zoom is read before the map view is detached and its reference dropped; after this
		// point mapView is null until onCreateView runs again.
		mapZoomLevel = mapView.getZoomLevelDouble();
		mapView.onDetach();
		mapView = null;
		weatherInfoLabels = null;
		weatherInfoIcons = null;
		dateSeekBar = null;

	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Returns true only for the two items added in onCreateOptionsMenu; anything else is
		// reported as not handled.
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_LAYERS:
			showLayersDialog();
			handled = true;
			break;
		case MENU_LEGEND:
			showLegendDialog();
			handled = true;
			break;

		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// The map centre is handed to the activity before the map pauses, so the last viewed
		// position is kept there.
		LocationCoordinate2D currentCenter = new LocationCoordinate2D(mapView.getMapCenter());
		((WeatherDisplayActivity) getActivity()).setLocation(currentCenter);

		// Location updates stop and the overlay is thrown away; onResume must run
		// createMyLocationOverlay again before the overlay is used.
		myLocationOverlay.disableMyLocation();
		mapView.getOverlays().remove(myLocationOverlay);
		myLocationOverlay = null;
		mapView.onPause();
		// Stopping here means the animation never keeps stepping while the fragment is not in the
		// foreground.
		stopAnimation();

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		Log.i(TAG, "mapView.getWidth()" + mapView.getWidth());

		// Rebuilds the location overlay that onPause discarded, and reapplies grid and offline map
		// visibility in case the settings changed while paused.
		createMyLocationOverlay();
		mapView.invalidate();
		gridOverlay.setVisible(Settings.getInstance().displayLatLongGrid);
		mapOverlay.setVisible(Settings.getInstance().displayOfflineMap);

		mapView.onResume();

		// onStart may have picked currentDate without repainting, so this call brings the display
		// up to date on every resume.
		populateViewForCurrentDate();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		Log.d(TAG, "Saving currentDate: " + currentDate);
		outState.putSerializable("currentDate", currentDate);
		// mapView is null after onDestroyView, so the zoom is saved only while the view exists;
		// the date is always saved, even when null.
		if (mapView != null)
			outState.putDouble("zoomLevel", mapView.getZoomLevelDouble());
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// Disable and re-enable the weather overlay
		weatherOverlay.setEnabled(false);
		// The weather overlay is turned off and straight back on, leaving it enabled at the end of
		// onStart.
		weatherOverlay.setEnabled(true);

		// A date already set, such as one restored from state, is checked again through
		// setCurrentDate; otherwise the present is chosen if covered, else the first frame, and no
		// repaint is made until onResume.
		if (currentDate != null)
			setCurrentDate(currentDate);
		else if (weatherManager.hasWeather() && currentDate == null) {
			if (weatherManager.hasWeather(new Date()))
				currentDate = new Date();
			else
				currentDate = weatherManager.getFirstWeatherDatetime();
		}

		// Zoom to weather but not if user is restoring prior location
		if (!mapView.isRestored()) {
			((WeatherDisplayActivity) getActivity()).getLocation();

			// The map zooms to the weather only when the map view reports that it was not
			// restored.
			zoomToWeather(weatherManager, mapView);

			Log.i(TAG, "mapView.getWidth()" + mapView.getWidth());
		}

		setupDateNavigationBar(getView());
		setDateNavigationStates(getView());
		populateWeatherInfo();

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");

	}

	/**
	 * Does nothing when the fragment has no view, so it can be called from scroll events and
	 * delayed runnables that may outlive the view.
	 */
	void populateWeatherInfo() {
		View view = getView();
		if (view != null)
			populateWeatherInfo(view);

	}

	/**
	 * Accepts the date only if the manager has weather for it, falling back to the present and
	 * then to the first frame. A null or uncovered date therefore never becomes currentDate while
	 * weather is loaded.
	 */
	public void setCurrentDate(final Date date) {
		if (weatherManager == null)
			return;

		// Example: a date two days past the last frame is rejected; if the present is covered the
		// view jumps to now, otherwise to a copy of the first frame's date.
		if (date != null && weatherManager.hasWeather(date))
			currentDate = date;
		else if (weatherManager.hasWeather(new Date()))
			currentDate = new Date();
		else
			currentDate = (Date) weatherManager.getFirstWeatherDatetime().clone();

		// All display updates go through populateViewForCurrentDate, which posts to the UI thread,
		// so this method can be called from the animation thread.
		populateViewForCurrentDate();
	}

	/**
	 * Reads each available layer at the map centre for currentDate and fills the next free slot.
	 * Wind, pressure, rain, waves, temperature, cloud, humidity, CAPE, currents and geopotential
	 * height are tried in that fixed order, and there are ten blocks and ten slots, so itemCount
	 * never runs past the lists.
	 */
	void populateWeatherInfo(View view) {
		LocationCoordinate2D currentCenter = new LocationCoordinate2D(mapView.getMapCenter());
		WeatherManager weatherManager = this.weatherManager;
		Settings settings = Settings.getInstance();

		// Make sure data has been loaded
		if (weatherManager == null) {
			Log.d(TAG, "weatherManager is null");
			return;
		}
		// Returns early without touching any slot while currentDate is null, so the slots keep
		// their previous text.
		if (currentDate == null) {
			Log.d(TAG, "currentDate is null");
			return;
		}

		float fvalue;
		String svalue;
		// itemCount is the next free slot; a layer with no data at this point or a NaN value is
		// skipped, so no empty slot is left between shown readouts.
		int itemCount = 0;
		if (weatherManager.getWindCube() != null
				&& weatherManager.getWindCube().containsData(currentDate, currentCenter.longitude,
						currentCenter.latitude)) {

			Vector vector = weatherManager.getWindCube().getVector(currentDate, WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, currentCenter.longitude,
					currentCenter.latitude, settings.unitsWindSpeed);
			// If file contains all NaN's then skip this data
			if (!Float.isNaN(vector.magnitude) && !Float.isNaN(vector.direction)) {
				String unitsLabel = WeatherUtils.unitShortDescription(settings.unitsWindSpeed, WeatherUtils.UNIT_TYPE_SPEED);
				// Beaufort speeds are formatted by formatBeaufort; every other wind unit gets one
				// decimal place.
				int unitSpeedPrecision=settings.unitsWindSpeed==WeatherUtils.UNIT_SPEED_BEAUFORT ? 0:1;
				
				String speed=settings.unitsWindSpeed==WeatherUtils.UNIT_SPEED_BEAUFORT ? 
						WeatherUtils.formatBeaufort(vector.magnitude)
						: WeatherUtils.formatFloat(vector.magnitude, unitSpeedPrecision);
				// The direction is turned by 180 degrees before display: 90 becomes 270 and 200
				// becomes 20. The current readout further down shows its direction without this
				// turn.
				svalue = speed + unitsLabel + "@"
						+ WeatherUtils.formatFloat((vector.direction > 180 ? vector.direction - 180 : vector.direction + 180), 0)
						+ "\u00b0";

				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_wind);
				itemCount++;
			}
		}

		if (weatherManager.getPressCube() != null
				&& weatherManager.getPressCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {
			fvalue = weatherManager.getPressCube().getValue(currentDate, PressureCube.PARAM_PRESSURE, currentCenter.longitude,
					currentCenter.latitude, settings.unitsPressure);
			if (!Float.isNaN(fvalue)) {
				String unitsLabel = WeatherUtils.unitShortDescription(settings.unitsPressure, WeatherUtils.UNIT_TYPE_PRESSURE);

				// Pressure unit code 0 gets one decimal place, code 1 gets two, and any other code
				// gets none.
				int unitPrecision = 0;
				switch (settings.unitsPressure) {
				case 0:
					unitPrecision = 1;
					break;
				case 1:
					unitPrecision = 2;
					break;

				}

				svalue = WeatherUtils.formatFloat(fvalue, unitPrecision) + unitsLabel;
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_pressure);
				itemCount++;
			}
		}

		if (weatherManager.getPrecipCube() != null
				&& weatherManager.getPrecipCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {

			fvalue = weatherManager.getPrecipCube().getValue(currentDate, PrecipitationCube.PARAM_PRECIPITATION, currentCenter.longitude,
					currentCenter.latitude, settings.unitsPrecipitationRate);
			if (!Float.isNaN(fvalue)) {
				String unitsLabel = WeatherUtils.unitShortDescription(settings.unitsPrecipitationRate, WeatherUtils.UNIT_TYPE_SPEED);
				// The precision depends on the precipitation unit code: 4 gives one decimal place,
				// 5 gives two, and all other codes give none.
				int unitPrecision = 0;
				switch (settings.unitsPrecipitationRate) {
				case 4:
					unitPrecision = 1;
					break;
				case 5:
					unitPrecision = 2;
					break;

				}
				svalue = WeatherUtils.formatFloat(fvalue, unitPrecision) + unitsLabel;
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_rain);
				itemCount++;
			}
		}

		if (weatherManager.getWaveCube() != null
				&& weatherManager.getWaveCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {
			float height = weatherManager.getWaveCube().getValue(currentDate, WaveCube.PARAM_HEIGHT, currentCenter.longitude,
					currentCenter.latitude, settings.unitsHeight);
			float direction = weatherManager.getWaveCube().getValue(currentDate, WaveCube.PARAM_DIRECTION, currentCenter.longitude,
					currentCenter.latitude);
			float period = weatherManager.getWaveCube().getValue(currentDate, WaveCube.PARAM_PERIOD, currentCenter.longitude,
					currentCenter.latitude);
			// Waves are shown if any one of height, direction or period is present; the missing
			// parts become empty strings, so a reading with only height and period has a double
			// space in the middle.
			svalue = !Float.isNaN(height) ? WeatherUtils.formatFloat(height, 1)
					+ WeatherUtils.unitShortDescription(settings.unitsHeight, WeatherUtils.UNIT_TYPE_HEIGHT) : "";
			String dir = !Float.isNaN(direction) ? WeatherUtils.formatFloat(direction, 0) + "\u00b0" : "";
			String per = !Float.isNaN(period) ? WeatherUtils.formatFloat(period, 0) + "s" : "";

			if (!Float.isNaN(height) || !Float.isNaN(direction) || !Float.isNaN(period)) {
				weatherInfoLabels.get(itemCount).setText(svalue + " " + dir + " " + per);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_waves);
				itemCount++;
			}
		}

		if (weatherManager.getAirTempCube() != null
				&& weatherManager.getAirTempCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {

			fvalue = weatherManager.getAirTempCube().getValue(currentDate, TemperatureCube.PARAM_TEMPERATURE, currentCenter.longitude,
					currentCenter.latitude, settings.unitsTemperature);
			if (!Float.isNaN(fvalue)) {
				String unitsLabel = WeatherUtils.unitShortDescription(settings.unitsTemperature, WeatherUtils.UNIT_TYPE_TEMPERATURE);
				svalue = WeatherUtils.formatFloat(fvalue, 1) + unitsLabel;
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_airtemp);
				itemCount++;
			}
		}

		if (weatherManager.getCloudCoverCube() != null
				&& weatherManager.getCloudCoverCube().containsData(currentDate, currentCenter.longitude,
						currentCenter.latitude)) {

			fvalue = weatherManager.getCloudCoverCube().getValue(currentDate, CloudCoverCube.PARAM_CLOUDCOVER, currentCenter.longitude,
					currentCenter.latitude);
			if (!Float.isNaN(fvalue)) {
				svalue = WeatherUtils.formatFloat(fvalue, 0) + "%";
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_cloudcover);
				itemCount++;
			}
		}

		if (weatherManager.getRelHumidityCube() != null
				&& weatherManager.getRelHumidityCube().containsData(currentDate, currentCenter.longitude,
						currentCenter.latitude)) {

			fvalue = weatherManager.getRelHumidityCube().getValue(currentDate, RelHumidityCube.PARAM_HUMIDITY, currentCenter.longitude,
					currentCenter.latitude);
			if (!Float.isNaN(fvalue)) {
				svalue = WeatherUtils.formatFloat(fvalue, 0) + "%";
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_relhumidity);
				itemCount++;
			}
		}

		if (weatherManager.getCapeCube() != null
				&& weatherManager.getCapeCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {

			fvalue = weatherManager.getCapeCube().getValue(currentDate, CapeCube.PARAM_CAPE, currentCenter.longitude, currentCenter.latitude);
			if (!Float.isNaN(fvalue)) {
				svalue = WeatherUtils.formatFloat(fvalue, 0) + "J/kg";
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_cape);
				itemCount++;
			}
		}

		if (weatherManager.getCurrentCube() != null
				&& weatherManager.getCurrentCube().containsData(currentDate, currentCenter.longitude, currentCenter.latitude)) {

			Vector vector = weatherManager.getCurrentCube().getVector(currentDate, CurrentCube.PARAM_CURRENT_U, CurrentCube.PARAM_CURRENT_V, currentCenter.longitude,
					currentCenter.latitude, settings.unitsCurrentSpeed);

			if (!Float.isNaN(vector.magnitude) && !Float.isNaN(vector.direction)) {

				svalue = WeatherUtils.formatFloat(vector.magnitude, 1)
						+ WeatherUtils.unitShortDescription(settings.unitsCurrentSpeed, WeatherUtils.UNIT_TYPE_SPEED)
						+ "@"
						+ WeatherUtils.formatFloat(vector.direction, 0) + "\u00b0";

				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_currents);
				itemCount++;
			}
		}

		if (weatherManager.getGeopotentialHeightCube() != null
				&& weatherManager.getGeopotentialHeightCube().containsData(currentDate, currentCenter.longitude,
						currentCenter.latitude)) {
			fvalue = weatherManager.getGeopotentialHeightCube().getValue(currentDate, GeopotentialHeightCube.PARAM_500MB_HEIGHT, currentCenter.longitude,
					currentCenter.latitude, settings.unitsHeight);
			if (!Float.isNaN(fvalue)) {
				String unitsLabel = WeatherUtils.unitShortDescription(settings.unitsHeight, WeatherUtils.UNIT_TYPE_HEIGHT);
				svalue = WeatherUtils.formatFloat(fvalue, 0) + unitsLabel;
				weatherInfoLabels.get(itemCount).setText(svalue);
				weatherInfoIcons.get(itemCount).setImageResource(R.drawable.icon_geopotentialheight);
				itemCount++;
			}
		}

		// labelCount only feeds the log line below; it ends up equal to itemCount.
		int labelCount = 0;
		for (int index = 0; index < weatherInfoLabels.size(); index++) {
			// Slots below itemCount are shown and the rest hidden. With itemCount 3, slots 0–2 are
			// visible and 3–9 are gone; with 0, all are hidden.
			weatherInfoLabels.get(index).setVisibility(index > itemCount - 1 ? View.GONE : View.VISIBLE);
			weatherInfoIcons.get(index).setVisibility(index > itemCount - 1 ? View.GONE : View.VISIBLE);

			labelCount += index > itemCount - 1 ? 0 : 1;
		}

		Log.i(TAG, "Weather Info Labels visible: " + labelCount);
		// Hide and re-show the weather info layer
		view.findViewById(R.id.weatherInfoLayout).setVisibility(View.GONE);
		view.findViewById(R.id.weatherInfoLayout).setVisibility(View.VISIBLE);

		// The coordinates of the map centre are shown in degrees and minutes only when
		// showPointerCoordinates is set; otherwise the whole location panel is hidden.
		if (Settings.getInstance().showPointerCoordinates) {
			// Manually populate the lat/lon view
			view.findViewById(R.id.locationInfoLayout).setVisibility(View.GONE);
			view.findViewById(R.id.locationInfoLayout).setVisibility(View.VISIBLE);

			((TextView) view.findViewById(R.id.locationInfoLabel1)).setText(WeatherUtils.degreesToMinutesLatitude(
					currentCenter.latitude, 2, true));
			((TextView) view.findViewById(R.id.locationInfoLabel2)).setText(WeatherUtils.degreesToMinutesLongitude(
					currentCenter.longitude, 2, true));

		} else {
			view.findViewById(R.id.locationInfoLayout).setVisibility(View.GONE);
		}

	}

	/**
	 * Adjusts the UI to match the currentDate
	 * 
	 */
	private void populateViewForCurrentDate() {
		// Posting to the map's message queue runs the repaint on the UI thread, which is why the
		// animation thread can call setCurrentDate. currentDate is read when the runnable runs,
		// not when it is posted.
		mapView.post(new Runnable() {
			public void run() {
				// The checks are made at run time because the date may have changed, or the view
				// may have been torn down, since the runnable was posted.
				if (currentDate == null || !weatherManager.hasWeather(currentDate) || getView() == null) {
					// currentDate not valid
					return;
				}

				TextView dateText = (TextView) getView().findViewById(R.id.dateTextView);
				if (dateText != null)
					if (Settings.getInstance().displayUTCTime) {
						// Each call sets the time zone before formatting, so a change to
						// displayUTCTime between repaints takes effect at once.
						MEDIUM_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						dateText.setText(MEDIUM_DATE_FORMAT.format(currentDate) + " UTC");
					} else {
						MEDIUM_DATE_FORMAT_WITH_TZ.setTimeZone(TimeZone.getDefault());
						dateText.setText(MEDIUM_DATE_FORMAT_WITH_TZ.format(currentDate));
					}

				updateWeatherOverlay(currentDate);
				populateWeatherInfo();
				setDateNavigationStates(getView());
				setupDateNavigationBar(getView());
			}
		});

	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public SimpleMapView getMapView() {
		return mapView;
	}

	@Override
	public void onFinishLayerDialog() {
		populateViewForCurrentDate();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged");

	}

	/**
	 * One animation step: it retunes the weather overlay's draw quality from the last measured
	 * draw times, advances currentDate, and schedules itself again on the same executor until that
	 * executor is shut down.
	 */
	private final class WeatherAnimator implements Runnable {
		// The executor of the start that created this step; a later start has its own.
		private final ScheduledThreadPoolExecutor executor = animationExecutor;

		public void run() {
			// The next step comes 400 ms later unless the draw times are fast enough to allow 125
			// ms.
			int animationInterval = 400;

			// Update draw quality if one of the first frames was drawn
			if (weatherOverlay.hasDrawn()) {
				// Higher quality numbers draw more coarsely. An average above 200 ms coarsens the
				// quality by one step until it reaches WORST and keeps 400 ms steps. Otherwise the
				// step drops to 125 ms, and the quality moves from the last drawn level: coarser
				// above 100 ms, finer at or below 50 ms. Example: 150 ms coarsens, 80 ms leaves
				// the quality alone, 40 ms refines it.
				if (weatherOverlay.getLastDrawAverageTime() > 200) {
					// Draw time was too slow
					if (weatherOverlay.getDrawQuality() < WeatherOverlay.DRAW_QUALITY_WORST) {
						weatherOverlay.setDrawQuality(weatherOverlay.getDrawQuality() + 1);
					}
				} else {
					animationInterval = 125;
					if (weatherOverlay.getLastDrawAverageTime() > 100) {
						Log.d(TAG, "Decreasing draw quality: ");
						weatherOverlay.setDrawQuality(weatherOverlay.getLastDrawQuality() + 1);
					} else if (weatherOverlay.getLastDrawAverageTime() <= 50) {
						Log.d(TAG, "increasing draw quality: ");
						// Draw time very fast, try to improve quality by 1 step
						weatherOverlay.setDrawQuality(weatherOverlay.getLastDrawQuality() - 1);
					}
				}

			}
			Log.d(TAG, "DrawQuality: " + weatherOverlay.getDrawQuality() + " LastDrawQuality: "
					+ weatherOverlay.getLastDrawQuality() + " animationInterval: " + animationInterval);

			Date newDate;
			Date nextDate = weatherManager.nextWeatherDatetimeAfterDate(currentDate);
			Date desiredNextDate = new Date(currentDate.getTime()
					+ (long) ((animationInterval * 2) / Settings.getInstance().animationInterval) * 3600L);

			// The next frame is used if it falls before the target time; otherwise the target is
			// used if the manager reports weather for it, and failing that the animation wraps
			// back to the first frame.
			if (nextDate != null && nextDate.getTime() < desiredNextDate.getTime()) {
				newDate = nextDate;
			}
			else {
				if (weatherManager.hasWeather(desiredNextDate))
					newDate = desiredNextDate;
				else
					newDate = weatherManager.getFirstWeatherDatetime();
			}

			// A step already running when Pause shut its executor down neither moves the frame nor
			// queues itself again.
			if (executor.isShutdown())
				return;
			setCurrentDate(newDate);
			// Re-queues this same task on its own executor, which is what keeps the animation running.
			executor.schedule(this, animationInterval, TimeUnit.MILLISECONDS);
		}
	}

}
