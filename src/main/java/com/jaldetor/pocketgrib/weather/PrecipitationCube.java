/*
 * Describes a cube holding one precipitation value per grid point, typed as a speed. Its subtype
 * is 4, not 0. WeatherFrame passes that subtype to WeatherUtils.convertValueToUnit as the unit the
 * stored values are in.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class PrecipitationCube extends WeatherCube {
	static final int CUBE_PARAMETERS = 1;
	public static final int PARAM_PRECIPITATION = 0;
	
	static final int[] CUBE_PARAM_UNIT_TYPES = { WeatherUtils.UNIT_TYPE_SPEED };
	static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 4 };

  public PrecipitationCube(String model, double left, double top, double width, double height, double lonRes, double latRes, int lonN, int latN) {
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
