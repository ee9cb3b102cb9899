package com.jaldetor.pocketgrib.weather.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class WeatherUtilsTest {

	@Test
	public void beaufortForcesFromKnots() {
		// 11.2 m/s is force 6, 2.57 m/s force 2, 40 m/s is past the scale's top
		assertEquals("6", WeatherUtils.formatBeaufort(WeatherUtils.convertValueToUnit(21.771f, 1, 1, 6)));
		assertEquals("2", WeatherUtils.formatBeaufort(WeatherUtils.convertValueToUnit(5f, 1, 1, 6)));
		assertEquals("12", WeatherUtils.formatBeaufort(WeatherUtils.convertValueToUnit(40f, 1, 0, 6)));
		assertEquals(21.771f, WeatherUtils.convertValueToUnit(WeatherUtils.convertValueToUnit(21.771f, 1, 1, 6), 1, 6, 1), 0.001f);
	}

	@Test
	public void colorRangeCachesEachStepFromItsOwnSegment() {
		// Steps of 0.1 up to 1, with two breakpoints 0.05 apart
		ColorRange range = new ColorRange(new float[] { 0f, 0.5f, 0.55f, 1f }, new int[] { 0xff000000, 0xff000000, 0xff404040, 0xffffffff }, 0.1f);
		// 0.6 lies 1/9 of the way from 0.55 (0x40) to 1 (0xff)
		assertEquals(0xff555555, range.colorAtValue(0.65f));
		assertEquals(0xffffffff, range.colorAtValue(1f));
	}

	@Test
	public void latitudeAndLongitudeInDegreesAndMinutes() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("33\u00b030.75'S", WeatherUtils.degreesToMinutesLatitude(-33.5125, 2, true));
			// minutes that round up to 60 carry into the degrees
			assertEquals("34\u00b000.00'N", WeatherUtils.degreesToMinutesLatitude(33.99999, 2, true));
			assertEquals("5\u00b0W", WeatherUtils.degreesToMinutesLongitude(-5.2, 0, false));
			assertEquals("1013.3", WeatherUtils.formatFloat(1013.25f, 1));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
