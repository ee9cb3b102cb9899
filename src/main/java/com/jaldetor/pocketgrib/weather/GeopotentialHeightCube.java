package com.jaldetor.pocketgrib.weather;

public class GeopotentialHeightCube extends WeatherCube {
	static final int CUBE_PARAMETERS = 1;
	public static final int PARAM_500MB_HEIGHT = 0;
	
	/**
	 * Unit type and subtype for each parameter, indexed by PARAM_500MB_HEIGHT. Both arrays need
	 * exactly CUBE_PARAMETERS entries.
	 */
	static final int[] CUBE_PARAM_UNIT_TYPES = { 4 };
	static final int[] CUBE_PARAM_UNIT_SUBTYPES = { 0 };

  public GeopotentialHeightCube(String gribFileName, double startLatitude, double startLongitude, double deltaLatitude, double deltaLongitude, 
      double incX, double incY, int uPoints, int vPoints) {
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
