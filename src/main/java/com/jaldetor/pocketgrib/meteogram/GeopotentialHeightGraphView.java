/*
 * Plots the 500mb geopotential height at the current location, in the height unit chosen in
 * Settings. Unlike the zero-based graphs, both axis ends come from this location's minimum and
 * maximum. They are then snapped outward to whole ticks, so the line fills most of the graph
 * height.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.GeopotentialHeightCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class GeopotentialHeightGraphView extends WeatherGraphView {
	
	public GeopotentialHeightGraphView(Context context) {
		super(context);
	}
	
	public GeopotentialHeightGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getGeopotentialHeightCube() != null) {
			float minValue = weatherManager.getGeopotentialHeightCube().minValueForParameter(GeopotentialHeightCube.PARAM_500MB_HEIGHT, location.longitude, location.latitude, Settings.getInstance().unitsHeight);
			float maxValue = 0.000001f + weatherManager.getGeopotentialHeightCube().maxValueForParameter(GeopotentialHeightCube.PARAM_500MB_HEIGHT, location.longitude, location.latitude, Settings.getInstance().unitsHeight);
			// The graph covers only the range between the calculated heights at this location
			float verticalSpan = maxValue - minValue;
			// Later tests override earlier ones, so the tick is the smallest of 120, 60, 40, 20,
			// 10 and 5 that exceeds a seventh of the span, or 240 when none does.
			primaryTickSize = 240.0f;
			if (verticalSpan / 7 < 120.0f) primaryTickSize = 120.0f;
			if (verticalSpan / 7 < 60.0f) primaryTickSize = 60.0f;
			if (verticalSpan / 7 < 40.0f) primaryTickSize = 40.0f;
			if (verticalSpan / 7 < 20.0f) primaryTickSize = 20.0f;
			if (verticalSpan / 7 < 10.0f) primaryTickSize = 10.0f;
			if (verticalSpan / 7 < 5.0f) primaryTickSize = 5.0f;
			// Adjust the boundaries of the display to only include actual data points plus needed scalar to round the final axis values to the ticks interval
			primaryMinValue = (float) Math.floor(minValue / primaryTickSize) * primaryTickSize;
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;			
			primaryUnitsLabel = WeatherUtils.unitShortDescription(Settings.getInstance().unitsHeight, WeatherUtils.UNIT_TYPE_HEIGHT);
			primaryColor = WeatherGraphics.GEOPOTENTIALHEIGHT_COLOR;
			label = "500mb Height";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		drawLineGraph(canvas, weatherManager.getGeopotentialHeightCube(), GeopotentialHeightCube.PARAM_500MB_HEIGHT, Settings.getInstance().unitsHeight, true);
	}
	
}
