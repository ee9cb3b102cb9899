/*
 * Draws osmdroid MapViews carrying the GSHHS coastline overlay or the weather overlay into bitmaps
 * and checks pixels at known places. mapView builds an offline 400 x 400 map at a zoom and centre,
 * draw renders any laid-out view into an ARGB bitmap, and pixel projects a latitude and longitude
 * to the pixel drawn there. draw and loadViewsGrib are also used by WeatherViewsTest. Colour
 * checks go through near, which allows a difference under 12 in each channel.
 */
package com.jaldetor.pocketgrib.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.grib.GribManager;
import com.jaldetor.pocketgrib.rangsgshhs.OsmdroidGSHHSHeader;
import com.jaldetor.pocketgrib.weather.WeatherManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlaysTest {
	/**
	 * The land and sea fill colours the coastline overlay is expected to paint.
	 */
	private static final int LAND = 0xffefe3c5;
	private static final int SEA = 0xffa4bede;

	private final Context context = RuntimeEnvironment.getApplication();

	static MapView mapView(Context context, double zoom, double lat, double lon) {
		MapView mapView = new MapView(context);
		// Tile downloads are turned off, so drawing uses no network.
		mapView.setUseDataConnection(false);
		// A MapView with no parent has no size until it is measured and laid out.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 400, 400);
		mapView.getController().setZoom(zoom);
		mapView.getController().setCenter(new GeoPoint(lat, lon));
		return mapView;
	}

	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static WeatherManager loadViewsGrib() throws Exception {
		WeatherManager weatherManager = new WeatherManager();
		String path = new File(MapOverlaysTest.class.getResource("/views/views.grb").toURI()).getPath();
		// Any load failure becomes an AssertionError, so callers get a filled manager or a failed
		// test.
		GribManager.loadGrib(path, weatherManager, new GribManager.WeatherRequesterDelegate() {
			public boolean shouldStop() { return false; }
			public void didProgress(float status) { }
			public void didFinishLoading() { }
			public void didFailWithMessage(String message) { throw new AssertionError(message); }
		});
		return weatherManager;
	}

	private static boolean near(int color, int expected) {
		// Each channel must be within 11 of the expected value, so antialiased or slightly blended
		// pixels still match; alpha is ignored.
		return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
	}

	private static int pixel(Bitmap bitmap, MapView mapView, double lat, double lon) {
		// Uses the map's current zoom and centre, so it must be called after the last setZoom or
		// setCenter that the bitmap was drawn with.
		Point p = mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
		return bitmap.getPixel(p.x, p.y);
	}

	/** The coastline overlay of the given context on a zoom 4 map of Iberia, drawn and checked. */
	private MapView drawCrudeIberia(Context context) {
		// AsyncTasks run inline on the calling thread, so their work is done before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MapView mapView = mapView(context, 4, 40.0, -6.0);
		// Built on the given context, so the short-reads test can pass one whose resources return
		// small reads.
		SectionGSHHSMapOverlay overlay = new SectionGSHHSMapOverlay(context, mapView, 1f);
		overlay.setVisible(true);
		mapView.getOverlays().add(overlay);

		// Zoom 4 draws the crude shoreline: Madrid is land, the Atlantic and this bit of the Galician
		// coast (land only in the low resolution file) are sea.
		Bitmap crude = draw(mapView);
		assertTrue(near(pixel(crude, mapView, 40.4, -3.7), LAND));
		assertTrue(near(pixel(crude, mapView, 40.0, -10.0), SEA));
		assertTrue(near(pixel(crude, mapView, 41.9, -8.75), SEA));
		return mapView;
	}

	@Test
	public void coastlineOverlayDrawsIberiaFromTheThreeRawFiles() {
		MapView mapView = drawCrudeIberia(context);

		// Zoom 6 draws the low resolution shoreline and the WDB border between Spain and Portugal.
		mapView.getController().setZoom(6.0);
		mapView.getController().setCenter(new GeoPoint(40.0, -6.0));
		Bitmap low = draw(mapView);
		assertTrue(near(pixel(low, mapView, 40.4, -3.7), LAND));
		assertTrue(near(pixel(low, mapView, 41.9, -8.75), LAND));
		assertTrue(near(pixel(low, mapView, 40.0, -10.0), SEA));
		// The point the test takes as lying on the border drawn at zoom 6; the land colour is
		// sampled 20 px west of it.
		Point border = mapView.getProjection().toPixels(new GeoPoint(40.0, -6.988), null);
		int land = low.getPixel(border.x - 20, border.y);
		assertTrue(near(land, LAND));
		int borderPixels = 0;
		for (int x = border.x - 3; x <= border.x + 3; x++) {
			// Counts pixels within 3 px either side that differ from that land colour; any one of
			// them shows a line was drawn there.
			if (low.getPixel(x, border.y) != land) borderPixels++;
		}
		assertTrue(borderPixels > 0);
	}

	@Test
	public void coastlineOverlayReadsRawFilesThatComeInShortReads() {
		// A resource stored compressed in the package can hand out fewer bytes than asked for.
		Resources plain = context.getResources();
		// Shares the app's assets, display metrics and configuration, differing only in
		// openRawResource.
		Resources shortReads = new Resources(plain.getAssets(), plain.getDisplayMetrics(), plain.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// Caps every read at 5 bytes, so code that expects one read to fill its buffer
				// gets partial data.
				return new FilterInputStream(super.openRawResource(id)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
				};
			}
		};
		Context shortReadsContext = new ContextWrapper(context) {
			@Override
			public Resources getResources() { return shortReads; }
		};
		// Passes only if the overlay still paints land and sea correctly when fed 5-byte reads.
		drawCrudeIberia(shortReadsContext);
	}

	@Test
	public void borderAcrossThe180MeridianIsClippedIntoBothTiles() {
		// A border from 175E to 175W, its longitudes running on past 180, clipped tile by tile from
		// the west as GSHHSMapOverlay.readWDBFile does.
		OsmdroidGSHHSHeader line = new OsmdroidGSHHSHeader();
		// E6 integers: 5N 175E to 5N 185E, the east end written past 180.
		line.points.add(new GeoPoint(5000000, 175000000));
		line.points.add(new GeoPoint(5000000, 185000000));
		line.calculateBounds();
		// Clipped to the western tile, -180 to -170, the piece ends at 185 - 360 = -175, back in
		// range.
		assertEquals(-175000000, line.clipToPolylines(-180000000, 0, -170000000, 9999999).get(0).eastE6);
		// The eastern tile, 170 to 180, gets a single piece starting at 175E.
		ArrayList<OsmdroidGSHHSHeader> east = line.clipToPolylines(170000000, 0, 180000000, 9999999);
		assertEquals(1, east.size());
		assertEquals(175000000, east.get(0).westE6);
	}

	@Test
	public void weatherOverlayDrawsWindOnlyAtTheGridPoints() throws Exception {
		WeatherManager weatherManager = loadViewsGrib();
		// Pressure off, so only wind is drawn; the Settings singleton keeps this after the test.
		Settings.getInstance().displayPressure = false;
		// At zoom 5 the overlay samples the wind every 2 degrees, the cube's own step.
		MapView mapView = mapView(context, 5, 42.0, -18.0);
		WeatherOverlay overlay = new WeatherOverlay(context, weatherManager, weatherManager.getFirstWeatherDatetime(), 1f);
		// The same map is drawn once with the overlay disabled and once enabled, so any pixel that
		// differs was drawn by the overlay.
		overlay.setEnabled(false);
		mapView.getOverlays().add(overlay);
		Bitmap before = draw(mapView);
		overlay.setEnabled(true);
		Bitmap after = draw(mapView);

		Point[] gridPoints = new Point[9];
		for (int i = 0; i < 9; i++) {
			// Grid point i lies in row i / 3 and column i % 3; i = 4 is the centre, 42N 18W.
			gridPoints[i] = mapView.getProjection().toPixels(new GeoPoint(44.0 - 2 * (i / 3), -20.0 + 2 * (i % 3)), null);
		}
		int[] changedNear = new int[9];
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (before.getPixel(x, y) == after.getPixel(x, y)) continue;
				int nearest = -1;
				for (int i = 0; i < 9; i++) {
					// Within 30 px of a grid point; where circles overlap, the later point wins.
					if (Math.hypot(x - gridPoints[i].x, y - gridPoints[i].y) < 30) nearest = i;
				}
				assertTrue("changed pixel away from the grid points at " + x + "," + y, nearest >= 0);
				changedNear[nearest]++;
			}
		}
		for (int i = 0; i < 9; i++) {
			// More than 10 changed pixels at each of the nine points shows wind drawn at every
			// one.
			assertTrue("no wind drawn at grid point " + i, changedNear[i] > 10);
		}
	}
}
