/*
 * Describes a cube holding water current as two speed components, U and V, both with subtype 0.
 * WeatherFrame.getVector reads the pair and turns it into a magnitude and a bearing.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class CurrentCube extends WeatherCube {
  static final int CUBE_PARAMETERS = 2;
  public static final int PARAM_CURRENT_U = 0;
  public static final int PARAM_CURRENT_V = 1;

  /**
   * Both entries must stay the same unit, because getVector converts the combined magnitude with
   * the U entry only.
   */
  static final int[] CUBE_PARAM_UNIT_TYPES = { WeatherUtils.UNIT_TYPE_SPEED, WeatherUtils.UNIT_TYPE_SPEED };
  static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 0, 0 };

  public CurrentCube(String model, double left, double top, double width, double height, double lonRes, double latRes, int lonN, int latN) {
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
