package com.jaldetor.pocketgrib.grib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jaldetor.pocketgrib.PocketGribApp;
import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loads the GRIB1 files made by src/test/resources/grib/make.sh. There a value at column i, row j
 * (first row first) and time index t is a + b * (i + 10j + 100t); the files' reference time is
 * 2024-03-01 06:00 UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class GribManagerTest {
	private static final long REFERENCE = 1709272800000L;
	private static final long HOUR = 3600000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Delegate implements GribManager.WeatherRequesterDelegate {
		String failure;
		boolean finished;

		public boolean shouldStop() {
			return false;
		}

		public void didProgress(float status) {
		}

		public void didFinishLoading() {
			finished = true;
		}

		public void didFailWithMessage(String message) {
			failure = message;
		}
	}

	private static String path(String name) {
		return GribManagerTest.class.getResource("/grib/" + name).getPath();
	}

	private static Delegate load(String path, WeatherManager weatherManager) {
		Delegate delegate = new Delegate();
		GribManager.loadGrib(path, weatherManager, delegate);
		return delegate;
	}

	/** Switches the edition, for tests only. */
	public static void setFreeVersion(boolean free) throws Exception {
		Field field = PocketGribApp.class.getDeclaredField("freeVersion");
		field.setAccessible(true);
		field.setBoolean(null, free);
	}

	@After
	public void restoreFreeVersion() throws Exception {
		setFreeVersion(true);
	}

	@Test
	public void loadGribFillsCubesInSettingsUnits() throws Exception {
		setFreeVersion(false);
		Settings settings = Settings.getInstance();
		settings.unitsWindSpeed = 1;
		settings.unitsPressure = 1;
		settings.unitsTemperature = 1;
		settings.unitsPrecipitationRate = 4;
		WeatherManager weatherManager = new WeatherManager();

		Delegate delegate = load(path("gfs.grb"), weatherManager);

		assertTrue(delegate.finished);
		assertNull(delegate.failure);
		assertNull(weatherManager.getWaveCube());
		assertEquals(4, weatherManager.getWindCube().size());
		// lon -3 (i = 2), lat 49 (j = 1), +24 h (t = 1): i + 10j + 100t = 112
		Date date = new Date(REFERENCE + 24 * HOUR);
		// u 11.2 m/s in knots
		assertEquals(21.771f, weatherManager.getWindCube().getValue(date, WindCube.PARAM_SPEED_U, -3, 49, settings.unitsWindSpeed), 0.002f);
		// 101120 Pa = 1011.2 hPa in inHg
		assertEquals(29.861f, weatherManager.getPressCube().getValue(date, 0, -3, 49, settings.unitsPressure), 0.002f);
		// 284.35 K in Celsius
		assertEquals(11.2f, weatherManager.getAirTempCube().getValue(date, 0, -3, 49, settings.unitsTemperature), 0.002f);
		// 0.00112 kg/m2/s in mm/h
		assertEquals(4.032f, weatherManager.getPrecipCube().getValue(date, 0, -3, 49, settings.unitsPrecipitationRate), 0.002f);
		// v is -5 + 0.05 * 112 = 0.6 m/s
		assertEquals(0.6f, weatherManager.getWindCube().getValue(date, WindCube.PARAM_SPEED_V, -3, 49), 0.001f);
	}

	@Test
	public void northwardScannedWavesWithEastLongitudes() throws Exception {
		Settings.getInstance().unitsHeight = 1;
		WeatherManager weatherManager = new WeatherManager();

		assertTrue(load(path("ww3.grb"), weatherManager).finished);

		WaveCube waves = weatherManager.getWaveCube();
		Date first = new Date(REFERENCE);
		// lat 49 is row j = 2 from the south; lon -3.5 lies between i = 1 (356) and i = 2 (357):
		// 1.215 m in feet
		assertEquals(3.986f, waves.getValue(first, WaveCube.PARAM_HEIGHT, -3.5, 49, Settings.getInstance().unitsHeight), 0.002f);
		// direction 350.21 there, whole degrees between grid points
		assertEquals(350.0f, waves.getValue(first, WaveCube.PARAM_DIRECTION, -3.5, 49), 0.5f);
		// halfway from 350.21 to 10.21 turns through north
		assertEquals(0.21f, waves.getValue(new Date(REFERENCE + 3 * HOUR), WaveCube.PARAM_DIRECTION, -4, 49), 0.01f);
		assertEquals("WW3", GribManager.getGribInfo(path("ww3.grb")).model);
	}

	/**
	 * A 3 x 3 wind cube, 2 degrees apart from 44N 20W, filled through setValues as loadGrib fills
	 * it: u peaks and v dips at the centre, 42N 18W, and v is below zero everywhere.
	 */
	@Test
	public void windCubeFilledThroughSetValues() {
		WindCube cube = new WindCube("GFS", -20, 44, 4, 4, 2, 2, 3, 3);
		Date date = new Date(REFERENCE);
		cube.setValues(new float[] { 1, 1, 1, 1, 5, 1, 1, 1, 1 }, 9, WindCube.PARAM_SPEED_U, date, 1.0, 9.9999E24f, true, false);
		// A reused buffer of which this record fills the first two rows
		cube.setValues(new float[] { -2, -2, -2, -2, -6, -2, 7, 7, 7 }, 6, WindCube.PARAM_SPEED_V, date, 1.0, 9.9999E24f, true, false);

		assertTrue(Float.isNaN(cube.getValue(date, WindCube.PARAM_SPEED_V, -20, 40)));
		assertEquals(-2f, cube.maxValueForParameter(WindCube.PARAM_SPEED_V, -20, 44), 0);
		assertEquals(-18.0, cube.maximaAtDate(date, WindCube.PARAM_SPEED_U).get(0).longitude, 0);
		assertEquals(-18.0, cube.minimaAtDate(date, WindCube.PARAM_SPEED_V).get(0).longitude, 0);
		// A byte grid [column][row], rows from the top: halfway between rows 1 and 2
		byte[][] grid = { { 0, 10, 20 }, { 0, 10, 20 }, { 0, 10, 20 } };
		assertEquals(15f, cube.getInterpolatedByteValues(grid, -19, 41), 1e-4f);
	}

	@Test
	public void gribInfoGivesModelDateAndRegion() throws Exception {
		GribInfo info = GribManager.getGribInfo(path("gfs.grb"));

		assertTrue(info.isValid);
		assertEquals("GFS", info.model);
		assertEquals(REFERENCE, info.referenceDate.getTime());
		assertEquals(50.0, info.region.getLatitude1(), 1e-6);
		assertEquals(47.0, info.region.getLatitude2(), 1e-6);
		assertEquals(-5.0, info.region.getLongitude1(), 1e-6);
		assertEquals(-1.0, info.region.getLongitude2(), 1e-6);
	}

	@Test
	public void fileThatIsNoGribFailsAndKeepsWeather() throws Exception {
		File text = folder.newFile("notes.grb");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("This is no GRIB file, just some words to fill it up a little.\n");
		}
		WeatherManager weatherManager = new WeatherManager();
		load(path("gfs.grb"), weatherManager);
		WindCube wind = weatherManager.getWindCube();

		Delegate delegate = load(text.getPath(), weatherManager);

		assertTrue(delegate.failure.startsWith("Invalid GRIB file"));
		assertFalse(delegate.finished);
		assertSame(wind, weatherManager.getWindCube());
		assertFalse(GribManager.getGribInfo(text.getPath()).isValid);
	}

	@Test
	public void freeVersionKeepsTwoForecastDays() throws Exception {
		WeatherManager weatherManager = new WeatherManager();

		assertTrue(load(path("gfs.grb"), weatherManager).finished);

		assertEquals(4, weatherManager.getWeatherCubes().size());
		for (WeatherCube cube : weatherManager.getWeatherCubes()) {
			assertEquals(3, cube.size());
			assertEquals(REFERENCE + 48 * HOUR, cube.getLastDatetimePeriod().getTime());
		}
	}

	/**
	 * The console check prints the wind and pressure at 35N 120W now, so console.grb's messages
	 * get this hour (UTC) as reference time first: product definition octets 13-16 and 25.
	 */
	@Test
	public void consoleCheckPrintsValuesOfTheFileItIsGiven() throws Exception {
		byte[] grib = Files.readAllBytes(new File(path("console.grb")).toPath());
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int at = 0; at < grib.length; at += (grib[at + 4] & 255) << 16 | (grib[at + 5] & 255) << 8 | grib[at + 6] & 255) {
			grib[at + 20] = (byte) ((now.get(Calendar.YEAR) - 1) % 100 + 1);
			grib[at + 21] = (byte) (now.get(Calendar.MONTH) + 1);
			grib[at + 22] = (byte) now.get(Calendar.DAY_OF_MONTH);
			grib[at + 23] = (byte) now.get(Calendar.HOUR_OF_DAY);
			grib[at + 32] = (byte) ((now.get(Calendar.YEAR) - 1) / 100 + 1);
		}
		File file = folder.newFile("console.grb");
		Files.write(file.toPath(), grib);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GribReaderJGrib.main(new String[] { file.getPath() });
		} finally {
			System.setOut(out);
		}
		// 101300 + 10 * (2 + 10 * 2) Pa at 35N 120W, in hPa, blended in float between the two frames
		Matcher pressure = Pattern.compile("Pressure \n2 (\\S+)\n").matcher(printed.toString());
		assertTrue(pressure.find());
		assertEquals(1015.2f, Float.parseFloat(pressure.group(1)), 0.01f);
		assertTrue(printed.toString().contains("Wind\n2 "));
	}
}
