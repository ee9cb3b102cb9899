/*
 * Draws the pressure line graph. The primary axis is fitted to the lowest and highest pressure at
 * the graph's location, in the user's pressure unit. setPrimaryAxisProperties reads weatherManager
 * and location, so both must be set first. Without a pressure cube the axis fields stay unchanged.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class PressureGraphView extends WeatherGraphView {
	
	public PressureGraphView(Context context) {
		super(context);
	}
	
	public PressureGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getPressCube() != null) {
			float minValue = weatherManager.getPressCube().minValueForParameter(PressureCube.PARAM_PRESSURE, location.longitude, location.latitude, Settings.getInstance().unitsPressure);
			float maxValue = 0.000001f + weatherManager.getPressCube().maxValueForParameter(PressureCube.PARAM_PRESSURE, location.longitude, location.latitude, Settings.getInstance().unitsPressure);
			// The smallest listed step at or above a seventh of the span at this location
			float verticalSpan = maxValue - minValue;
			primaryTickSize = 10.0f;
			// Example: pressures from 1008 to 1022 hPa give a span of 14 and 14/7 = 2. That is
			// below 5 but not below 2, so the tick is 5.
			if (verticalSpan / 7 < 5.0f) primaryTickSize = 5.0f;
			if (verticalSpan / 7 < 2.0f) primaryTickSize = 2.0f;
			if (verticalSpan / 7 < 1.0f) primaryTickSize = 1.0f;
			if (verticalSpan / 7 < 0.5f) primaryTickSize = 0.5f;
			if (verticalSpan / 7 < 0.2f) primaryTickSize = 0.2f;
			if (verticalSpan / 7 < 0.1f) primaryTickSize = 0.1f;
			if (verticalSpan / 7 < 0.05f) primaryTickSize = 0.05f;
			// Floor and ceil widen the range to whole ticks around the data: 1008 and 1022 with a
			// tick of 5 give an axis from 1005 to 1025.
			primaryMinValue = (float) Math.floor(minValue / primaryTickSize) * primaryTickSize;
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;
			// The label follows the same Settings unit that the range was computed in, so the
			// labels and the line agree.
			primaryUnitsLabel = WeatherUtils.unitShortDescription(Settings.getInstance().unitsPressure, WeatherUtils.UNIT_TYPE_PRESSURE);
			primaryColor = Color.BLACK;
			label = "Pressure";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getPressCube(), PressureCube.PARAM_PRESSURE, Settings.getInstance().unitsPressure, true);
	}
	
}
