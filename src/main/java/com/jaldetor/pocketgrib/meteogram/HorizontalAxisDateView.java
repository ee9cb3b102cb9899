/*
 * Draws the date strip of the meteogram: notches every 3 hours, a red line at the current time,
 * and, at each midnight, two marks and a day label such as Mon-05. Each x position is seconds
 * since the first weather time times horizontalScale times pixelDensity, the same mapping
 * HorizontalAxisTimeView uses.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HorizontalAxisDateView extends HorizontalAxisView {

	public HorizontalAxisDateView(Context context) {
		super(context);
	}
	
	public HorizontalAxisDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.5f);
		paint.setColor(Color.BLACK);
		
		Date firstDate = weatherManager.getFirstWeatherDatetime();
		Date lastDate = weatherManager.getLastWeatherDatetime();
		
		// Draw marker notches at every 3 hours
		for (float currentWeatherTime = 0.0f; currentWeatherTime < (float) (lastDate.getTime() - firstDate.getTime()) / 1000 * horizontalScale; currentWeatherTime += 3 * 60 * 60 * horizontalScale) {
			canvas.drawLine((int) (currentWeatherTime * pixelDensity + 0.5f), (int) (22 * pixelDensity + 0.5f), (int) (currentWeatherTime * pixelDensity + 0.5f), (int) (26 * pixelDensity + 0.5f), paint);
		}
		
		// Draw 'now' line
		paint.setStrokeWidth(1.0f * pixelDensity);
		paint.setColor(Color.RED);
		
		// Determine the distance, relative to base time, for now
		float nowTimeOffset = (float) (System.currentTimeMillis() - firstDate.getTime()) / 1000 * horizontalScale;
		canvas.drawLine(nowTimeOffset * pixelDensity, 0.0f, nowTimeOffset * pixelDensity, canvas.getHeight(), paint);
		
		// Always draw date marks in black
		paint.setColor(Color.BLACK);
		
		// Day label format, e.g. Mon-05
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("E-dd"); 
        paint.setTextSize(14 * pixelDensity);
        paint.setAntiAlias(true);
        
        // Draw day labels and marks at midnight
        Calendar calendar;
        if (Settings.getInstance().displayUTCTime) {
        	calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
        	calendar = Calendar.getInstance();
        }
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // Starting from midnight of the first date's day, in UTC or the device zone as Settings
        // selects, the first mark can fall left of the origin. Adding a day keeps the wall-clock
        // hour, so later marks stay at midnight across daylight-saving changes.
        calendar.setTime(firstDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date iterDate = calendar.getTime();
		while (iterDate.getTime() < weatherManager.getLastWeatherDatetime().getTime()) {
			// The millisecond difference is divided by 1000 as a long, so it is truncated to whole
			// seconds before scaling.
			float relativeTime = (iterDate.getTime() - firstDate.getTime()) / 1000 * horizontalScale;	
			canvas.drawLine(relativeTime * pixelDensity, 0, relativeTime * pixelDensity, 4 * pixelDensity, paint);
			canvas.drawLine(relativeTime * pixelDensity, 22 * pixelDensity, relativeTime * pixelDensity, 26 * pixelDensity, paint);
			canvas.drawText(sdf.format(iterDate), relativeTime * pixelDensity, 18 * pixelDensity, paint);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			iterDate = calendar.getTime();
		}	
	}
	
}
