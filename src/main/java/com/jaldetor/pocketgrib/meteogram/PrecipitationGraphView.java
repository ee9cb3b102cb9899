/*
 * Plots precipitation rate at the current location as shadowed bars in the primary colour, one per
 * frame, in the rate unit chosen in Settings. setPrimaryAxisProperties sets a zero-based axis and
 * its top. drawPlotCanvas then scales each bar's height by the view height over that axis span, so
 * it relies on the axis values already being set.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.Date;

public class PrecipitationGraphView extends WeatherGraphView {
	
	public PrecipitationGraphView(Context context) {
		super(context);
	}
	
	public PrecipitationGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getPrecipCube() != null) {
			float maxValue = 0.000001f + weatherManager.getPrecipCube().maxValueForParameter(PrecipitationCube.PARAM_PRECIPITATION, location.longitude, location.latitude, Settings.getInstance().unitsPrecipitationRate);	
			// Rate unit codes 4 and 5 get a minimum axis top of 2.5 and 0.15, so small rates are
			// not stretched to the full graph height.
			if (Settings.getInstance().unitsPrecipitationRate == 4) {
				maxValue = Math.max(2.5f, maxValue);
			} else if (Settings.getInstance().unitsPrecipitationRate == 5) {
				maxValue = Math.max(0.15f, maxValue);
			} 
			primaryMinValue = 0.0f;
			primaryTickSize = (maxValue - primaryMinValue) / 7;
			// Each later test overrides the earlier ones, so the tick is the smallest listed step
			// above a seventh of the top, down to 0.01. A top of 2.6 gives 2.6/7 ≈ 0.37, a tick of
			// 0.5 and an axis top of 3.0.
			if ((maxValue - primaryMinValue) / 7 < 20.0f)primaryTickSize = 20.0f;
			if ((maxValue - primaryMinValue) / 7 < 10.0f)primaryTickSize = 10.0f;
			if ((maxValue - primaryMinValue) / 7 < 5.0f)primaryTickSize = 5.0f;
			if ((maxValue - primaryMinValue) / 7 < 2.0f)primaryTickSize = 2.0f;
			if ((maxValue - primaryMinValue) / 7 < 1.0f)primaryTickSize = 1.0f;
			if ((maxValue - primaryMinValue) / 7 < 0.5f)primaryTickSize = 0.5f;
			if ((maxValue - primaryMinValue) / 7 < 0.2f)primaryTickSize = 0.2f;
			if ((maxValue - primaryMinValue) / 7 < 0.1f)primaryTickSize = 0.1f;
			if ((maxValue - primaryMinValue) / 7 < 0.05f)primaryTickSize = 0.05f;
			if ((maxValue - primaryMinValue) / 7 < 0.02f)primaryTickSize = 0.02f;
			if ((maxValue - primaryMinValue) / 7 < 0.01f)primaryTickSize = 0.01f;
			primaryMaxValue = (float) Math.ceil(maxValue / primaryTickSize) * primaryTickSize;
			primaryUnitsLabel = WeatherUtils.unitSpeedShortDescription(Settings.getInstance().unitsPrecipitationRate);
			primaryColor = Color.BLUE;
			label = "Precipitation";
		}
	}
	
	@Override
	void drawPlotCanvas(Canvas canvas) {
		WeatherCube precipCube = weatherManager.getPrecipCube();
		int rateUnits = Settings.getInstance().unitsPrecipitationRate;
		
		if (precipCube != null) {
			float graphHeight = getHeight();
			Paint precipPaint = new Paint();
			precipPaint.setStrokeWidth(2);
			precipPaint.setColor(primaryColor);
			precipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			precipPaint.setShadowLayer(3.0f * pixelDensity, 2.0f * pixelDensity, 2.0f * pixelDensity, Color.argb(0x80, 0x00, 0x00, 0x00));
			// getHeight is already in pixels, so the bar heights below are not multiplied by
			// pixelDensity again.
			float verticalScaleFactor = graphHeight / (primaryMaxValue - primaryMinValue);
			
			Date firstGraphDate = weatherManager.getFirstWeatherDatetime();
			float barMargin = 3.0f;
			// Compute the bar width that matches the scaled time btw first two frames (all neighboring frames should be same)		
			float barWidth = 6.0f * 60 * 60 * timeScale;
			if (weatherManager.getPrecipCube().getFrames().size() > 1) {
				barWidth = (weatherManager.getPrecipCube().getFrameAt(1).getDatetime().getTime() - weatherManager.getPrecipCube().getFrameAt(0).getDatetime().getTime()) / 1000 * timeScale;
			}
			for (Date graphDate : precipCube.getFrameDates()) {
				float graphValue = precipCube.getValue(graphDate, PrecipitationCube.PARAM_PRECIPITATION, location.longitude, location.latitude, rateUnits);
				// Missing values and values at or below the axis minimum draw nothing.
				if (!Float.isNaN(graphValue) && graphValue > primaryMinValue) {
					// Each bar starts 3 units after its frame time and ends 3 units before the
					// next slot, leaving 6 units between neighbours. Frames 3 hours apart at a
					// timeScale of 0.001 give a 10.8-unit slot and a 4.8-unit bar.
					float graphTime = ((graphDate.getTime() - firstGraphDate.getTime()) / 1000 * timeScale) + barMargin ;
					// drawCanvas flips the canvas, so y 0 is the bottom edge: bars rise from it, with
					// their length proportional to the value.
					canvas.drawRect(graphTime * pixelDensity, 0 * pixelDensity, (graphTime + barWidth - barMargin * 2) * pixelDensity, (graphValue - primaryMinValue) * verticalScaleFactor, precipPaint);
				}
			}
		}
	}
	
}
