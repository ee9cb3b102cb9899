/*
 * Describes a wind cube with four parameters, the U and V speed components, speed and direction,
 * by mapping each parameter index to a unit type and subtype for the base WeatherCube. The index
 * constants double as positions in the two lookup arrays.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class WindCube extends WeatherCube {
	/**
	 * Indices 0 to 3 select entries in both unit arrays below.
	 */
	public static final int PARAM_SPEED_U = 0;
	public static final int PARAM_SPEED_V = 1;
	public static final int PARAM_SPEED = 2;
	public static final int PARAM_DIRECTION = 3;
	
	// Unit type codes per parameter: three speeds share one type, direction has its own
	static final int[] CUBE_PARAM_UNIT_TYPES = 
		{ 
			WeatherUtils.UNIT_TYPE_SPEED,
			WeatherUtils.UNIT_TYPE_SPEED,
			WeatherUtils.UNIT_TYPE_SPEED,
			WeatherUtils.UNIT_TYPE_DIRECTION
		};

	/**
	 * All four parameters use subtype 0.
	 */
	static final int[] CUBE_PARAM_UNIT_SUBTYPES = 
		{
			0,
			0,
			0,
			0
		};
	
	/**
	 * Must match the length of both unit arrays.
	 */
	static final int CUBE_PARAMETERS = 4;
	
	public WindCube(String model,
			double left, double top, double width, double height, double lonRes, double latRes, int lonN, int latN) {
		super(model, left, top, width, height, lonRes, latRes, lonN, latN);
	}
	
	@Override
	public int getParameters() {
		return CUBE_PARAMETERS;
	}
	
	@Override
	public int getParamUnitType(int parameterType) {
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException, since no range check is
		// done.
		return CUBE_PARAM_UNIT_TYPES[parameterType];
	}
	
	@Override
	public int getParamUnitSubType(int parameterType) {
		return CUBE_PARAM_UNIT_SUBTYPES[parameterType];
	}
}
