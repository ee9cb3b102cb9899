/*
 * Checks that meteogram graph views and map legends built from views.grb draw what their cubes
 * hold. Each graph view comes from WeatherGraphViewFactory and is given the manager, a location, a
 * time scale and its axis. It is then laid out at a fixed size and drawn into a bitmap, where
 * traceY finds the plotted line by its colour. The legend test draws two pressure legends made
 * under different unit settings and compares their top strips. Settings is a singleton, so the
 * unit change made here stays in effect afterwards.
 */
package com.jaldetor.pocketgrib.meteogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.legend.LegendView;
import com.jaldetor.pocketgrib.legend.LegendViewBuilder;
import com.jaldetor.pocketgrib.legend.PressureLegendView;
import com.jaldetor.pocketgrib.overlays.MapOverlaysTest;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Measure then layout at an exact size gives a parentless view a width and height to draw
	 * into.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/**
	 * The y of the pixel closest to the trace colour in column x.
	 */
	private static int traceY(Bitmap bitmap, int x, int color) {
		int bestY = -1;
		int bestDistance = Integer.MAX_VALUE;
		// Two rows at each edge are never scanned, so pixels on the bitmap's border rows cannot be
		// picked.
		for (int y = 2; y < bitmap.getHeight() - 2; y++) {
			int c = bitmap.getPixel(x, y);
			// Sum of absolute differences over red, green and blue; alpha is ignored.
			int distance = Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color));
			if (distance < bestDistance) {
				bestDistance = distance;
				bestY = y;
			}
		}
		// A best distance of 60 or more means no pixel in the column is close to the trace colour.
		assertTrue("no trace in column " + x, bestDistance < 60);
		return bestY;
	}

	/**
	 * Each new graph view plots its cube at the grid point 42N 18W, where the file holds (at +3 h
	 * and +6 h) 1015.01/1020.01 hPa, 289/292 K and 61/81 %.
	 */
	@Test
	public void newGraphViewsDrawTheirTraceOnTheirAxis() throws Exception {
		WeatherManager weatherManager = MapOverlaysTest.loadViewsGrib();
		WeatherCube[] cubes = { weatherManager.getPressCube(), weatherManager.getAirTempCube(), weatherManager.getRelHumidityCube() };
		Class<?>[] views = { PressureGraphView.class, TemperatureGraphView.class, RelHumidityGraphView.class };
		String[] units = { "hPa", "\u00b0C", "%" };
		float[][] axes = { { 1010, 1022, 2 }, { 12, 19, 1 }, { 0, 100, 20 } };
		float[][] values = { { 1015.01f, 1020.01f }, { 289 - 273.15f, 292 - 273.15f }, { 61, 81 } };
		for (int i = 0; i < 3; i++) {
			WeatherGraphView view = WeatherGraphViewFactory.getWeatherGraphView(cubes[i], context);
			assertEquals(views[i], view.getClass());
			view.setWeatherManager(weatherManager);
			view.setLocation(new LocationCoordinate2D(-18.0, 42.0));
			// Sets the x scale that the sampled columns further down are chosen for.
			view.setTimeScale(0.005f);
			// Derives the axis range and tick size from the cube's values here; for pressure,
			// 1015.01 to 1020.01 hPa gives 1010 to 1022 in steps of 2.
			view.setPrimaryAxisProperties();
			assertEquals(units[i], view.getPrimaryUnitsLabel());
			assertEquals(axes[i][0], view.getPrimaryMinValue(), 1e-3);
			assertEquals(axes[i][1], view.getPrimaryMaxValue(), 1e-3);
			assertEquals(axes[i][2], view.getPrimaryTickSize(), 1e-3);

			layout(view, 150, 100);
			Bitmap bitmap = MapOverlaysTest.draw(view);
			// +3 h is at x = 10800 s * 0.005 = 54 and +6 h ends the path at x = 108.
			int[] xs = { 54, 106 };
			for (int k = 0; k < 2; k++) {
				// Maps the value linearly from the axis range onto the 100 px height, with the
				// maximum at the top; pressure at +3 h gives 100 - 5.01 * 100 / 12 ≈ 58.25.
				float expectedY = 100 - (values[i][k] - axes[i][0]) * 100 / (axes[i][1] - axes[i][0]);
				// A 2.5 px tolerance allows for line width and antialiasing.
				assertEquals(views[i].getSimpleName(), expectedY, traceY(bitmap, xs[k], view.getPrimaryColor()), 2.5);
			}
		}
	}

	@Test
	public void capeGraphAxisIsInJoulesPerKilogram() throws Exception {
		WeatherManager weatherManager = MapOverlaysTest.loadViewsGrib();
		// The factory picks the view class from the cube it is given.
		WeatherGraphView view = WeatherGraphViewFactory.getWeatherGraphView(weatherManager.getCapeCube(), context);
		assertEquals(CapeGraphView.class, view.getClass());
		view.setWeatherManager(weatherManager);
		view.setLocation(new LocationCoordinate2D(-18.0, 42.0));
		view.setPrimaryAxisProperties();
		assertEquals("J/kg", view.getPrimaryUnitsLabel());
	}

	@Test
	public void legendOfLoadedPressureFollowsTheUnitSetting() throws Exception {
		WeatherManager weatherManager = MapOverlaysTest.loadViewsGrib();
		LegendView hPa = LegendViewBuilder.createLegendView(context, weatherManager.getPressCube());
		assertTrue(hPa instanceof PressureLegendView);
		assertEquals("hPa", WeatherUtils.unitShortDescription(hPa.getUnit(), hPa.getBaseUnitType()));
		// Only legends built after this line use inHg; the hPa legend keeps its unit.
		Settings.getInstance().unitsPressure = 1;
		LegendView inHg = LegendViewBuilder.createLegendView(context, weatherManager.getPressCube());
		assertEquals("inHg", WeatherUtils.unitShortDescription(inHg.getUnit(), inHg.getBaseUnitType()));

		// The units label is drawn in the top 12 dp, above the scale.
		layout(hPa, hPa.getLayoutParams().width, hPa.getLayoutParams().height);
		layout(inHg, inHg.getLayoutParams().width, inHg.getLayoutParams().height);
		Bitmap a = MapOverlaysTest.draw(hPa);
		Bitmap b = MapOverlaysTest.draw(inHg);
		// The two legends' top strips differ, so each draws its own unit text.
		assertFalse(Bitmap.createBitmap(a, 0, 0, a.getWidth(), 12).sameAs(Bitmap.createBitmap(b, 0, 0, b.getWidth(), 12)));
	}
}
