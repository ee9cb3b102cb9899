/*
 * Defines each weather type as one bit, with a matching index per bit and three tables of display
 * names in index order. Bit i and index i name the same type. The loops below turn a bit set into
 * names by testing 1 << i, and the reverse lookups turn a short name back into its index or its
 * bit. Sets of types travel as an int built by OR-ing flags.
 */
package com.jaldetor.pocketgrib.weather;

import java.util.ArrayList;

public class Weather {
	
	public final static int WeatherTypeWind = (1 << 0);
	public final static int WeatherTypePressure = (1 << 1);
	public final static int WeatherTypePrecipitation =  (1 << 2);
	public final static int WeatherTypeAirTemperature =  (1 << 3);
	public final static int WeatherTypeWaves =  (1 << 4);
	public final static int WeatherTypeCloudCover =  (1 << 5);
	public final static int WeatherTypeRelativeHumidity =  (1 << 6);
	public final static int WeatherTypeCAPE = (1 << 7);
	public final static int WeatherTypeCurrent = (1 << 8);
	public final static int WeatherTypeGeopotentialHeight = (1 << 9);
  /**
   * Index i matches flag 1 << i; for example, WeatherTypeIndexWaves 4 matches WeatherTypeWaves 16.
   */
  public final static int WeatherTypeIndexMin = 0;
  public final static int WeatherTypeIndexMax = 9;
  public final static int WeatherTypeIndexWind = 0;
  public final static int WeatherTypeIndexPressure = 1;
  public final static int WeatherTypeIndexPrecipitation = 2;
  public final static int WeatherTypeIndexAirTemperature = 3;
  public final static int WeatherTypeIndexWaves = 4;
  public final static int WeatherTypeIndexCloudCover = 5;
  public final static int WeatherTypeIndexRelativeHumidity = 6;
  public final static int WeatherTypeIndexCAPE = 7;
  public final static int WeatherTypeIndexCurrent = 8;
  public final static int WeatherTypeIndexGeopotentialHeight = 9;
  /**
   * All ten flags set, bits 0 to 9, which is 1023.
   */
  public final static int WeatherTypeAllWeather = WeatherTypeWind | WeatherTypePressure | WeatherTypePrecipitation | WeatherTypeAirTemperature |
                                                  WeatherTypeWaves | WeatherTypeCloudCover | WeatherTypeRelativeHumidity | WeatherTypeCAPE | WeatherTypeCurrent | WeatherTypeGeopotentialHeight;


	/**
	 * Each table must keep WeatherTypeIndexMax + 1 entries in index order, because lookups index
	 * it directly by bit position.
	 */
	private static String[] weatherShortDesc = { "Wind", "Pressure", "Rain", "Air Temp", "Waves", "Clouds", "Humidity", "CAPE", "Current", "500mb Height" };
	private static String[] weatherMediumDesc = { "Wind", "Pressure", "Rain", "Air Temperature", "Waves", "Cloud Cover", "Relative Humidity", "CAPE", "Current", "500mb Height" };
	private static String[] weatherLongDesc = { "Wind", "Pressure", "Rain", "Air Temperature", "Waves", "Cloud Cover", "Relative Humidity", "Convective Available Potential Energy (CAPE)",
                                              "Current", "500mb Height" };

	public String shortDescForWeather(int weatherIndex) {
		return weatherShortDesc[weatherIndex];
	}

  public String mediumDescForWeather(int weatherIndex) {
    return weatherMediumDesc[weatherIndex];
  }

	public String longDescForWeather(int weatherIndex) {
		return weatherLongDesc[weatherIndex];
	}
	
	/**
	 * Walks indexes 0 to WeatherTypeIndexMax inclusive and keeps the name for each set bit, in
	 * index order. For example, 5 (Wind | Precipitation) gives [Wind, Rain]. Higher bits are
	 * ignored, and 0 gives an empty list.
	 */
	public static ArrayList<String> shortDescsForWeatherParams(int weatherParams) {
		ArrayList<String> descs = new ArrayList<String>();
		
		for (int i = 0; i <= WeatherTypeIndexMax; i++) {
			if ((weatherParams & (1 << i)) > 0) {
        descs.add(weatherShortDesc[i]);
			}
		}
		
		return descs;
	}

  public static ArrayList<String> mediumDescsForWeatherParams(int weatherParams) {
    ArrayList<String> descs = new ArrayList<String>();

    for (int i = 0; i <= WeatherTypeIndexMax; i++) {
      if ((weatherParams & (1 << i)) > 0) {
        descs.add(weatherMediumDesc[i]);
      }
    }

    return descs;
  }

	public static ArrayList<String> longDescsForWeatherParams(int weatherParams) {
		ArrayList<String> descs = new ArrayList<String>();
		
		for (int i = 0; i <= WeatherTypeIndexMax; i++) {
			if ((weatherParams & (1 << i)) > 0) {
	      descs.add(weatherLongDesc[i]);
			}
		}
		
		return descs;
	}

  /**
   * An unmatched name also returns 0, which is Wind's index. A null name throws, because equals is
   * called on it.
   */
  public static int weatherTypeIndexForShortDesc(String shortDesc) {
    for (int i = 0; i < weatherShortDesc.length; i++) {
      if (shortDesc.equals(weatherShortDesc[i])) {
        return i;
      }
    }

    return 0;
  }

	/**
	 * Returns the single flag for a name; for example, Air Temp gives 1 << 3 = 8. It returns 0,
	 * meaning no bits, when nothing matches.
	 */
	public static int weatherTypeForShortDesc(String shortDesc) {
		for (int i = 0; i < weatherShortDesc.length; i++) {
			if (shortDesc.equals(weatherShortDesc[i])) {
				return (1 << i);
			}
		}

		return 0;
	}
	
	/**
	 * ORs the flags together, so duplicates change nothing and unknown names add 0; [Wind, Rain,
	 * Wind] gives 5.
	 */
	public static int weatherTypesForShortDescs(ArrayList<String> shortDescs) {
		int weatherTypes = 0;
		
		for (String shortDesc : shortDescs) {
			weatherTypes |= weatherTypeForShortDesc(shortDesc);
		}

    return weatherTypes;
	}
}
