/*
 * Draws air temperature as a magenta line. The primary axis is fitted to the lowest and highest
 * temperature at the graph's location, in the user's temperature unit. setPrimaryAxisProperties
 * needs weatherManager and location set beforehand, and without a temperature cube it leaves the
 * axis fields unchanged.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class TemperatureGraphView extends WeatherGraphView {
	
	public TemperatureGraphView(Context context) {
		super(context);
	}
	
	public TemperatureGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getAirTempCube() != null) {
			float minValue = weatherManager.getAirTempCube().minValueForParameter(TemperatureCube.PARAM_TEMPERATURE, location.longitude, location.latitude, Settings.getInstance().unitsTemperature);
			float maxValue = 0.000001f + weatherManager.getAirTempCube().maxValueForParameter(TemperatureCube.PARAM_TEMPERATURE, location.longitude, location.latitude, Settings.getInstance().unitsTemperature);
			// The smallest listed step at or above a seventh of the span at this location
			float verticalSpan = maxValue - minValue;
			primaryTickSize = 10.0f;
			// Unlike the pressure graph, the steps stop at 1. Example: 12.3 to 19.8 °C is a span
			// of 7.5 and 7.5/7 ≈ 1.07, which picks 5 and then 2 but not 1, so the tick is 2.
			if (verticalSpan / 7 < 5.0f) primaryTickSize = 5.0f;
			if (verticalSpan / 7 < 2.0f) primaryTickSize = 2.0f;
			if (verticalSpan / 7 < 1.0f) primaryTickSize = 1.0f;
			// With a tick of 2, floor(6.15) * 2 = 12 and ceil(9.9) * 2 = 20, so the axis runs from
			// 12 to 20.
			primaryMinValue = (float) Math.floor(minValue / primaryTickSize) * primaryTickSize;
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;
			// The label uses the same unit setting as the range above.
			primaryUnitsLabel = WeatherUtils.unitShortDescription(Settings.getInstance().unitsTemperature, WeatherUtils.UNIT_TYPE_TEMPERATURE);
			primaryColor = Color.MAGENTA;
			label = "Air Temperature";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getAirTempCube(), TemperatureCube.PARAM_TEMPERATURE, Settings.getInstance().unitsTemperature, true);
	}
	
}
