/*
 * Meteogram view for wind that plots speed from the wind cube's U and V components in the user's
 * chosen speed unit, with a red primary axis running from zero up to the location's peak speed
 * rounded up to a whole number of ticks.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.WindCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

public class WindGraphView extends WeatherGraphView {
    public WindGraphView(Context context) {
        super(context);
    }
    public WindGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    void drawPlotCanvas(Canvas canvas) {
        drawLineDirectionGraph(canvas, weatherManager.getWindCube(), WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, Settings.getInstance().unitsWindSpeed, true);
    }

    @Override
    public void setPrimaryAxisProperties() {
        // Without a wind cube every axis field keeps its previous value.
        if (weatherManager.getWindCube() != null) {
            float epsilon = 0.000001f;
            primaryMinValue = 0;
            // The epsilon keeps a flat calm from giving an empty axis: a peak of 0 becomes
            // 0.000001, the step snaps to 1 and the max rounds up to 1 instead of staying 0.
            primaryMaxValue = weatherManager.getWindCube().maxMagnitudeForParameter(WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, location.longitude, location.latitude, Settings.getInstance().unitsWindSpeed) + epsilon;
            float tickSize = (primaryMaxValue - primaryMinValue) / 7f;
            // The raw step aims at about seven ticks and is snapped up to 1, 2, 5, 10 or 20; a raw
            // step of 20 or more stays unrounded, so a max of 150 gives a step of about 21.43.
            if (tickSize < 1.0f) {
                tickSize = 1.0f;
            } else if (tickSize < 2.0f) {
                tickSize = 2.0f;
            } else if (tickSize < 5.0f) {
                tickSize = 5.0f;
            } else if (tickSize < 10.0f) {
                tickSize = 10.0f;
            } else if (tickSize < 20.0f) {
                tickSize = 20.0f;
            }
            primaryTickSize = tickSize;
            // A max of 31 gives 31/7 ≈ 4.43, a step of 5, and a max of ceil(6.2) × 5 = 35.
            primaryMaxValue = (float) Math.ceil(primaryMaxValue / primaryTickSize) * primaryTickSize;
            primaryUnitsLabel = WeatherUtils.unitSpeedShortDescription(Settings.getInstance().unitsWindSpeed);
            primaryColor = Color.RED;
            label = "Wind";
            timeScale = 0.002f;
        }
    }
}
