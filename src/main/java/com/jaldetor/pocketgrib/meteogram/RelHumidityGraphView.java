/*
 * Draws relative humidity as a cyan line on a fixed axis from 0 to 100 % with a tick every 20, so
 * the axis shows six labels. The range does not depend on the data, so this method reads neither
 * the cube nor the location.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.RelHumidityCube;

public class RelHumidityGraphView extends WeatherGraphView {
	
	public RelHumidityGraphView(Context context) {
		super(context);
	}
	
	public RelHumidityGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		primaryTickSize = 20.0f;
		primaryMinValue = 0.0f;
		primaryMaxValue = 100.0f;
		primaryUnitsLabel = "%";
		primaryColor = Color.CYAN;
		label = "Relative Humidity";
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getRelHumidityCube(), RelHumidityCube.PARAM_HUMIDITY, true);
	}
	
}
