/*
 * Plots current speed and direction at the current location, from the U and V components, in the
 * speed unit chosen in Settings. The axis starts at zero, and its top is the peak magnitude
 * rounded up to a whole tick.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class CurrentGraphView extends WeatherGraphView {
	
	public CurrentGraphView(Context context) {
		super(context);
	}
	
	public CurrentGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getCurrentCube() != null) {
			float maxValue = weatherManager.getCurrentCube().maxMagnitudeForParameter(CurrentCube.PARAM_CURRENT_U, CurrentCube.PARAM_CURRENT_V, location.longitude, location.latitude, Settings.getInstance().unitsCurrentSpeed);
			primaryMinValue = 0.0f;
			primaryTickSize = maxValue / 7;
			// Each later test overrides the earlier ones, so the tick is the smallest of 20, 10,
			// 5, 2, 1 and 0.5 that exceeds a seventh of the peak, or that seventh itself when it
			// is 20 or more. A peak of 9 gives 9/7 ≈ 1.29, a tick of 2 and a top of 10.
			if (maxValue / 7 < 20.0f) primaryTickSize = 20.0f;
			if (maxValue / 7 < 10.0f) primaryTickSize = 10.0f;
			if (maxValue / 7 < 5.0f) primaryTickSize = 5.0f;
			if (maxValue / 7 < 2.0f) primaryTickSize = 2.0f;
			if (maxValue / 7 < 1.0f) primaryTickSize = 1.0f;
			if (maxValue / 7 < 0.5f) primaryTickSize = 0.5f;
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;
			primaryUnitsLabel = WeatherUtils.unitSpeedShortDescription(Settings.getInstance().unitsCurrentSpeed);
			primaryColor = Color.YELLOW;
			label = "Current";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineDirectionGraph(canvas, weatherManager.getCurrentCube(), CurrentCube.PARAM_CURRENT_U, CurrentCube.PARAM_CURRENT_V, Settings.getInstance().unitsCurrentSpeed, true);
	}
	
}
