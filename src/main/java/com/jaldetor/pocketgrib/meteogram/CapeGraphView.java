/*
 * Plots CAPE at the current location as a purple line graph labelled in J/kg. When no CAPE cube is
 * loaded, the axis fields keep their previous values.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.weather.CapeCube;

public class CapeGraphView extends WeatherGraphView {
	
	public CapeGraphView(Context context) {
		super(context);
	}
	
	public CapeGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getCapeCube() != null) {
			float maxValue = 0.000001f + weatherManager.getCapeCube().maxValueForParameter(CapeCube.PARAM_CAPE, location.longitude, location.latitude);
			primaryMinValue = 0.0f;
			primaryTickSize = 1000.0f;
			// A peak below 3000 gives a fixed 0–3000 axis with 500 steps; otherwise steps are 1000
			// and the top rounds up, so a peak of 4200 gives 5000.
			if (maxValue < 3000.0f) {
				primaryTickSize = 500.0f;
				maxValue = 3000.0f;
			}
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;
			primaryUnitsLabel = "J/kg";
			primaryColor = getResources().getColor(R.color.purple);
			label = "CAPE";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getCapeCube(), CapeCube.PARAM_CAPE, true);
	}
	
}
