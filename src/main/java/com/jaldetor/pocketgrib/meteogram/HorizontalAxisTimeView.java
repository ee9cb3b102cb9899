/*
 * Draws the hour strip of the meteogram: notches every 3 hours along the top edge, a red line at
 * the current time, and hour labels such as 06h at forecast frame times. Labels are thinned so
 * consecutive labels are at least 3 hours apart. The time zone is reapplied on every draw, so a
 * change to the UTC setting shows on the next redraw.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HorizontalAxisTimeView extends HorizontalAxisView {
	
	/**
	 * Kept across draws; its time zone is set again before each label pass.
	 */
	private SimpleDateFormat hourFormat;	

	public HorizontalAxisTimeView(Context context) {
		super(context);
		hourFormat = new SimpleDateFormat("HH'h'");
	}
	
	public HorizontalAxisTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hourFormat = new SimpleDateFormat("HH'h'");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.5f * pixelDensity);
		paint.setColor(Color.BLACK);
		
		Date firstDate = weatherManager.getFirstWeatherDatetime();
		Date lastDate = weatherManager.getLastWeatherDatetime();
		
		// Draw marker notches at every 3 hours
		for (float currentWeatherTime = 0.0f; currentWeatherTime < (float) (lastDate.getTime() - firstDate.getTime()) / 1000 * horizontalScale; currentWeatherTime += 3 * 60 * 60 * horizontalScale) {
			canvas.drawLine(currentWeatherTime * pixelDensity, 0.0f, currentWeatherTime * pixelDensity, 4 * pixelDensity, paint);
		}
		
		// Draw 'now' line
		paint.setStrokeWidth(1.0f * pixelDensity);
		paint.setColor(Color.RED);
		
		// Determine the distance, relative to base time, for now
		float nowTimeOffset = (float) (System.currentTimeMillis() - firstDate.getTime()) / 1000 * horizontalScale;
		canvas.drawLine(nowTimeOffset * pixelDensity, 0.0f, nowTimeOffset * pixelDensity, canvas.getHeight(), paint);
		
		// Always draw hour marks in black
		if (Settings.getInstance().displayUTCTime) {
        	hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            hourFormat.setTimeZone(TimeZone.getDefault());
        }
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12 * pixelDensity);	
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Starting at the epoch lets the first frame pass the 3-hour test for any date more than 3
        // hours after it.
        Date previousGraphDate = new Date(0);
        
        // Label frames that are at least 3 hours after the last labelled one
        for (Date graphHourDate : weatherManager.getOrderedFrameDates()) {
        	float scaleOffset = 0.0f;
        	// Offset the first label slightly so it isn't clipped at the edge
        	if (graphHourDate.compareTo(firstDate) == 0) {
        		// The shift is added after time scaling, so it is 4 units before density scaling
        		// whatever horizontalScale is.
        		scaleOffset = 4.0f;
        	}
        	if (graphHourDate.getTime() - previousGraphDate.getTime() >= 3 * 60 * 60 * 1000) {
        		String graphHourLabel = hourFormat.format(graphHourDate);
        		float relativeGraphHour = (float) (graphHourDate.getTime() - firstDate.getTime()) / 1000 * horizontalScale + scaleOffset;
        		canvas.drawText(graphHourLabel, relativeGraphHour * pixelDensity, 20 * pixelDensity, paint);
            	previousGraphDate = graphHourDate;
        	}      	
        }	
	}
	
}
