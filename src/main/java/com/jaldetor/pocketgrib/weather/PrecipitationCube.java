package com.jaldetor.pocketgrib.weather;

public class PrecipitationCube extends WeatherCube {
	static final int CUBE_PARAMETERS = 1;
	public static final int PARAM_PRECIPITATION = 0;
	
	/**
	 * The subtype here is 4, not 0, so unit conversion in WeatherFrame starts from subtype 4.
	 */
	static final int[] CUBE_PARAM_UNIT_TYPES = { 1 };
	static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 4 };

  public PrecipitationCube(String gribFileName, double startLatitude, double startLongitude, double deltaLatitude, double deltaLongitude, double incX, double incY, int uPoints, int vPoints) {
    super(gribFileName, startLatitude, startLongitude, deltaLatitude, deltaLongitude, incX, incY, uPoints, vPoints);
  }

  public int getParameters() {
    return CUBE_PARAMETERS;
  }

	/**
	 * An index outside 0..CUBE_PARAMETERS-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getParamUnitType(int param) {
		return CUBE_PARAM_UNIT_TYPES[param];
	}
	
	public int getParamUnitSubType(int param) {
		return CUBE_PARAM_UNIT_SUBTYPES[param];	
	}
}
