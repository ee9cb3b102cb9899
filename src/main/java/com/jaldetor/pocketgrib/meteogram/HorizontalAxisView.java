/*
 * Base view for the meteogram's horizontal axis strips. It holds the paint, the display density
 * read at construction, the weather manager and the time scale that subclasses read in onDraw.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaldetor.pocketgrib.weather.WeatherManager;

public class HorizontalAxisView extends View {
	
	protected float pixelDensity;
	protected Paint paint;
	/**
	 * Multiplies elapsed seconds to give a position before density scaling.
	 */
	float horizontalScale;
	/**
	 * Subclasses dereference this while drawing, so a null value makes drawing throw a
	 * NullPointerException.
	 */
	WeatherManager weatherManager;

	public HorizontalAxisView(Context context) {
		super(context);
		paint = new Paint();
		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	public HorizontalAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	public float getHorizontalScale() {
		return horizontalScale;
	}
	
	public WeatherManager getWeatherManager() {
		return weatherManager;
	}
	
	public void setHorizontalScale(float horizontalScale) {
		this.horizontalScale = horizontalScale;
	}
	
	public void setWeatherManager(WeatherManager weatherManager) {
		this.weatherManager = weatherManager;
	}
		
}
