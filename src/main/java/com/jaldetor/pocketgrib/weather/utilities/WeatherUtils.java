package com.jaldetor.pocketgrib.weather.utilities;

import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Units, number and lat/long formats, table trig and model names.
 *
 * Unit types and their subtypes (the cubes' getParamUnitType/SubType, the legends and the
 * Settings units* values):
 * 1 speed: 0 m/s, 1 kts, 2 km/h, 3 mph, 4 mm/h, 5 in/h, 6 Beaufort;
 * 2 time: 0 s; 4 height: 0 m, 1 ft; 5 pressure: 0 hPa, 1 inHg, 2 mmHg;
 * 6 energy: 0 J/kg; 7 temperature: 0 K, 1 °C, 2 °F; 8 ratio: 0 %; 9 direction: 0 °.
 */
public class WeatherUtils {

	/**
	 * Short names of the models, indexed by Settings.GRIB_MODEL_*.
	 */
	public static final String[] GRIB_MODEL_SHORT_DESC = { "GFS", "COAMPS", "WW3", "NOGAPS", "RTOFS", "WW3MED" };

	public static final int UNIT_TYPE_SPEED = 1;
	public static final int UNIT_TYPE_TIME = 2;
	public static final int UNIT_TYPE_HEIGHT = 4;
	public static final int UNIT_TYPE_PRESSURE = 5;
	public static final int UNIT_TYPE_ENERGY = 6;
	public static final int UNIT_TYPE_TEMPERATURE = 7;
	public static final int UNIT_TYPE_RATIO = 8;
	public static final int UNIT_TYPE_DIRECTION = 9;

	public static final int UNIT_SPEED_BEAUFORT = 6;

	private static final String[] SPEED_DESC = { "m/s", "kts", "km/h", "mph", "mm/h", "in/h", "Bft" };
	// Metres per second in one unit of each speed subtype (Beaufort is not linear)
	private static final double[] SPEED_FACTOR = { 1.0, 1852.0 / 3600.0, 1.0 / 3.6, 0.44704, 1.0 / 3600000.0, 0.0254 / 3600.0 };
	private static final String[] HEIGHT_DESC = { "m", "ft" };
	private static final double[] HEIGHT_FACTOR = { 1.0, 0.3048 };
	private static final String[] PRESSURE_DESC = { "hPa", "inHg", "mmHg" };
	// Hectopascals in one unit of each pressure subtype
	private static final double[] PRESSURE_FACTOR = { 1.0, 33.8639, 1.333224 };
	private static final String[] TEMPERATURE_DESC = { "K", "\u00b0C", "\u00b0F" };

	private static final float[] SIN_TABLE = new float[360];

	static {
		for (int i = 0; i < 360; i++) {
			SIN_TABLE[i] = (float) Math.sin(Math.toRadians(i));
		}
	}

	private static int tableIndex(int degrees) {
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	/**
	 * radius * sin(degrees), rounded; degrees may lie outside 0..359.
	 */
	public static int sin(int degrees, int radius) {
		return Math.round(SIN_TABLE[tableIndex(degrees)] * radius);
	}

	/**
	 * radius * cos(degrees), rounded; degrees may lie outside 0..359.
	 */
	public static int cos(int degrees, int radius) {
		return Math.round(SIN_TABLE[tableIndex(degrees + 90)] * radius);
	}

	/**
	 * The bearing in 0..360 of a screen vector: east part x = sin(bearing), downward part
	 * y = -cos(bearing), so atan2(sin(d, r), -cos(d, r)) gives d back.
	 */
	public static float atan2(int x, int y) {
		float degrees = (float) Math.toDegrees(Math.atan2(x, -y));
		return degrees < 0 ? degrees + 360.0f : degrees;
	}

	/**
	 * The direction alpha (0..1) of the way from dir1 to dir2, turning the short way round.
	 */
	public static float interpolateDirection(float alpha, float dir1, float dir2) {
		float diff = dir2 - dir1;
		if (diff > 180.0f) {
			diff -= 360.0f;
		} else if (diff < -180.0f) {
			diff += 360.0f;
		}
		float dir = dir1 + alpha * diff;
		if (dir < 0.0f) {
			dir += 360.0f;
		} else if (dir >= 360.0f) {
			dir -= 360.0f;
		}
		return dir;
	}

	/**
	 * value of the given unit type converted from subtype fromUnit to subtype toUnit.
	 */
	public static float convertValueToUnit(float value, int unitType, int fromUnit, int toUnit) {
		if (fromUnit == toUnit) {
			return value;
		}
		switch (unitType) {
		case UNIT_TYPE_SPEED:
			double metresPerSecond = fromUnit == UNIT_SPEED_BEAUFORT
					? 0.836 * Math.pow(value, 1.5) : value * SPEED_FACTOR[fromUnit];
			if (toUnit == UNIT_SPEED_BEAUFORT) {
				return (float) Math.pow(metresPerSecond / 0.836, 2.0 / 3.0);
			}
			return (float) (metresPerSecond / SPEED_FACTOR[toUnit]);
		case UNIT_TYPE_HEIGHT:
			return (float) (value * HEIGHT_FACTOR[fromUnit] / HEIGHT_FACTOR[toUnit]);
		case UNIT_TYPE_PRESSURE:
			return (float) (value * PRESSURE_FACTOR[fromUnit] / PRESSURE_FACTOR[toUnit]);
		case UNIT_TYPE_TEMPERATURE:
			double kelvin = fromUnit == 1 ? value + 273.15 : fromUnit == 2 ? (value - 32.0) / 1.8 + 273.15 : value;
			return (float) (toUnit == 1 ? kelvin - 273.15 : toUnit == 2 ? (kelvin - 273.15) * 1.8 + 32.0 : kelvin);
		default:
			return value;
		}
	}

	/**
	 * The short label of a unit subtype of the given unit type.
	 */
	public static String unitShortDescription(int unit, int unitType) {
		switch (unitType) {
		case UNIT_TYPE_SPEED:
			return SPEED_DESC[unit];
		case UNIT_TYPE_TIME:
			return "s";
		case UNIT_TYPE_HEIGHT:
			return HEIGHT_DESC[unit];
		case UNIT_TYPE_PRESSURE:
			return PRESSURE_DESC[unit];
		case UNIT_TYPE_ENERGY:
			return "J/kg";
		case UNIT_TYPE_TEMPERATURE:
			return TEMPERATURE_DESC[unit];
		case UNIT_TYPE_RATIO:
			return "%";
		case UNIT_TYPE_DIRECTION:
			return "\u00b0";
		default:
			return "";
		}
	}

	public static String unitSpeedShortDescription(int unit) {
		return unitShortDescription(unit, UNIT_TYPE_SPEED);
	}

	/**
	 * value with exactly the given number of decimals, without grouping.
	 */
	public static String formatFloat(float value, int decimals) {
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value);
	}

	/**
	 * A Beaufort value as its whole force number.
	 */
	public static String formatBeaufort(float value) {
		return Integer.toString(Math.min(Math.round(value), 12));
	}

	public static String degreesToMinutesLatitude(double degrees, int decimals, boolean showMinutes) {
		return degreesToMinutes(degrees, decimals, showMinutes) + (degrees < 0 ? "S" : "N");
	}

	public static String degreesToMinutesLongitude(double degrees, int decimals, boolean showMinutes) {
		return degreesToMinutes(degrees, decimals, showMinutes) + (degrees < 0 ? "W" : "E");
	}

	/**
	 * Unsigned degrees, with minutes to the given decimals when showMinutes is set, else the
	 * degrees to the given decimals.
	 */
	private static String degreesToMinutes(double degrees, int decimals, boolean showMinutes) {
		double abs = Math.abs(degrees);
		if (!showMinutes) {
			return formatFloat((float) abs, decimals) + "\u00b0";
		}
		double scale = Math.pow(10, decimals);
		double minutes = Math.round(abs * 60.0 * scale) / scale;
		int whole = (int) Math.floor(minutes / 60.0);
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumIntegerDigits(2);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return whole + "\u00b0" + format.format(minutes - whole * 60.0) + "'";
	}
}
