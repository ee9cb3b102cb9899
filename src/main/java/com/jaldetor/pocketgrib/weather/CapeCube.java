/*
 * Describes a cube holding one CAPE value per grid point, in energy units with subtype 0.
 * WeatherFrame sizes its value grid from getParameters and reads the two unit lookups to choose
 * how to interpolate and convert.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class CapeCube extends WeatherCube {
	static final int CUBE_PARAMETERS = 1;
	public static final int PARAM_CAPE = 0;
	
	static final int[] CUBE_PARAM_UNIT_TYPES = { WeatherUtils.UNIT_TYPE_ENERGY };
	static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 0 };

  public CapeCube(String model, double left, double top, double width, double height, double lonRes, double latRes, int lonN, int latN) {
    super(model, left, top, width, height, lonRes, latRes, lonN, latN);
  }

  public int getParameters() {
    return CUBE_PARAMETERS;
  }

	/**
	 * PARAM_CAPE (0) is the only valid index; any other throws ArrayIndexOutOfBoundsException.
	 */
	public int getParamUnitType(int param) {
		return CUBE_PARAM_UNIT_TYPES[param];
	}
	
	public int getParamUnitSubType(int param) {
		return CUBE_PARAM_UNIT_SUBTYPES[param];	
	}
}
