/*
 * Each draw passes the stored direction and magnitude to the WeatherGraphics routine selected by
 * weatherType. That field holds one of the three WEATHER_TYPE constants and starts at wind, since
 * an int field defaults to 0.
 */
package com.jaldetor.pocketgrib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;

/**
 * Draws a wind, wave or current direction arrow
 */
public class WeatherDirectionView extends View {
    public static final int WEATHER_TYPE_WIND = 0;
    public static final int WEATHER_TYPE_WAVES = 1;
    public static final int WEATHER_TYPE_CURRENT = 2;

    private float direction;
    private float magnitude;
    private int weatherType;

    /**
     * Read from the application context during field initialisation, after the View constructor
     * has set the context; it scales the arrow point and is passed on to the drawing routine.
     */
    protected float pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;


    public WeatherDirectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WeatherDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherDirectionView(Context context) {
        super(context);
    }

    public float getDirection() {
        return direction;
    }

    public float getMagnitude() {
        return magnitude;
    }

    public int getWeatherType() {
        return weatherType;
    }

    /**
     * The setters only store values and nothing here calls invalidate, so callers must request a
     * redraw for a change to appear.
     */
    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setMagnitude(float magnitude) {
        this.magnitude = magnitude;
    }

    public void setWeatherType(int weatherType) {
        this.weatherType = weatherType;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // All three routines get the same arguments, with the point at 16 dp, 16 dp; a weatherType
        // outside the constants draws nothing beyond the background.
        switch (weatherType) {
            case WEATHER_TYPE_WIND:
                WeatherGraphics.drawWindArrow(canvas, 1,
                        (int) (16 * pixelDensity), (int) (16 * pixelDensity),
                        magnitude, direction, true, true, pixelDensity);
                break;

            case WEATHER_TYPE_WAVES:
                WeatherGraphics.drawWaveArrow(canvas, 1,
                        (int) (16 * pixelDensity), (int) (16 * pixelDensity),
                        magnitude, direction, true, true, pixelDensity);
                break;

            case WEATHER_TYPE_CURRENT:
                WeatherGraphics.drawCurrentArrow(canvas, 1,
                        (int) (16 * pixelDensity), (int) (16 * pixelDensity),
                        magnitude, direction, true, true, pixelDensity);
                break;
        }
    }
}
