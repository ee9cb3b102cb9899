/*
 * Describes a cube of wave data with three values per grid point: height, direction and period,
 * indexed by the PARAM constants. WeatherFrame allocates one grid layer per parameter from
 * getParameters, so the count, the PARAM indexes and both unit tables must stay aligned.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class WaveCube extends WeatherCube {
  /**
   * Must equal the length of both unit tables, since WeatherFrame looks up units for every index
   * below this count.
   */
  static final int CUBE_PARAMETERS = 3;
  public static final int PARAM_HEIGHT = 0;
  public static final int PARAM_DIRECTION = 1;
  public static final int PARAM_PERIOD = 2;

  /**
   * PARAM_DIRECTION has UNIT_TYPE_DIRECTION, subtype 0. WeatherFrame therefore interpolates it as an
   * angle, and setValues turns it by 180 degrees when scale is -1.
   */
  static final int[] CUBE_PARAM_UNIT_TYPES = {WeatherUtils.UNIT_TYPE_HEIGHT, WeatherUtils.UNIT_TYPE_DIRECTION, WeatherUtils.UNIT_TYPE_TIME};
  static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 0, 0, 0 };

  public WaveCube(String model, double left, double top, double width, double height, double lonRes, double latRes, int lonN, int latN) {
    super(model, left, top, width, height, lonRes, latRes, lonN, latN);
  }

  public int getParameters() {
    return CUBE_PARAMETERS;
  }

  public int getParamUnitType(int param) {
    return CUBE_PARAM_UNIT_TYPES[param];
  }

  public int getParamUnitSubType(int param) {
    return CUBE_PARAM_UNIT_SUBTYPES[param];	
  }
}
