/*
 * Plots cloud cover at the current location as a white line graph. The axis is fixed at 0–100 %
 * with a tick every 20, so the axis settings never depend on a loaded cube.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.CloudCoverCube;

public class CloudCoverGraphView extends WeatherGraphView {
	
	public CloudCoverGraphView(Context context) {
		super(context);
	}
	
	public CloudCoverGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		primaryTickSize = 20.0f;
		primaryMinValue = 0.0f;
		primaryMaxValue = 100.0f;
		primaryUnitsLabel = "%";
		primaryColor = Color.WHITE;
		label = "Cloud Cover";
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getCloudCoverCube(), CloudCoverCube.PARAM_CLOUDCOVER, true);
	}
	
}
