/*
 * Plots wave data from the weather manager's wave cube at the graph's location. Wave height is the
 * primary line in the user's height units, wave period is the secondary line, and wave direction
 * is drawn as arrows. The two axis-property methods fill the base class's range, tick size, units
 * label and colour. drawLineGraph then scales each line from those fields, and the
 * VerticalAxisView instances label them. When no wave cube is loaded, both methods and the plot
 * leave everything untouched and no wave data is drawn.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.Date;

/**
 * Meteogram for the wave cube. The height is the primary line in the user's height units, the
 * period is the secondary line, and the direction is drawn as arrows.
 */
public class WaveGraphView extends WeatherGraphView {
	private static final String TAG = "WaveGraphView";
	

	@Override
	void drawPlotCanvas(Canvas canvas) {
		WeatherCube waveCube = weatherManager.getWaveCube();
		// The period line is drawn first so the height line is painted over it. Period uses unit
		// subtype 0, the same subtype setSecondaryAxisProperties uses for its range, so line and
		// axis share units.
		if (waveCube != null) {
			//----------------
			// Secondary line
			//----------------
			drawLineGraph(canvas, waveCube, WaveCube.PARAM_PERIOD, 0, false);
		
			//----------------------------
			// Primary line -- wave height
			//----------------------------
			drawLineGraph(canvas, waveCube,  WaveCube.PARAM_HEIGHT, Settings.getInstance().unitsHeight, true);
			
			Date firstDate = weatherManager.getFirstWeatherDatetime();

			// ========================
			// Direction arrows
			// ========================
			for (Date frameDate : waveCube.getFrameDates()) {
				// A NaN direction for a frame skips that frame's arrow only.
				float value = waveCube.getValue(frameDate, WaveCube.PARAM_DIRECTION, location.longitude, location.latitude);
				if (!Float.isNaN(value)) {
					// Each arrow's x is seconds since the first weather time × timeScale ×
					// pixelDensity, the same mapping the lines use. drawCanvas has flipped the
					// canvas before calling this method, so getHeight()/4 places the arrows a
					// quarter of the height above the bottom. 180 − value is the angle handed to
					// drawArrowHead.
					WeatherGraphics.drawArrowHead(canvas, 0.75f, (int) ((frameDate.getTime() - firstDate.getTime()) / 1000.0f * timeScale * pixelDensity), getHeight() / 4, 180 - value, primaryColor, true, true, true, pixelDensity);
				}
			}
		}
	}
	
	@Override
	public void setPrimaryAxisProperties() {
		if (weatherManager.getWaveCube() != null) {
			WeatherCube waveCube = weatherManager.getWaveCube();
			// The maximum uses the same height unit subtype as the primary line. Adding 0.000001
			// keeps the range above zero when every height is 0. It also pushes an exact multiple
			// up one tick: a 3.0 peak gives 3.000001 / 0.5 = 6.000002, ceil 7, so the axis tops
			// out at 3.5.
			float maxValue = waveCube.maxValueForParameter(WaveCube.PARAM_HEIGHT, location.longitude, location.latitude, Settings.getInstance().unitsHeight) + 0.000001f;
			primaryMinValue = 0.0f;
	
			// Aims for about seven ticks, then snaps up to 0.5, 1, 2, 5, 10, 20 or 50. Steps of 50
			// or more are used unrounded. For example, a 3.2 peak gives 3.200001 / 7 ≈ 0.457, so
			// tick 0.5, and ceil(6.4) × 0.5 = 3.5 becomes the axis maximum.
			float suggestedStepSize = (maxValue - primaryMinValue) / 7.0f;
	
			if (suggestedStepSize < 0.5f)
				primaryTickSize = 0.5f;
			else if (suggestedStepSize < 1.0f)
				primaryTickSize = 1.0f;
			else if (suggestedStepSize < 2.0f)
				primaryTickSize = 2.0f;
			else if (suggestedStepSize < 5.0f)
				primaryTickSize = 5.0f;
			else if (suggestedStepSize < 10.0f)
				primaryTickSize = 10.0f;
			else if (suggestedStepSize < 20.0f)
				primaryTickSize = 20.0f;
			else if (suggestedStepSize < 50.0f)
				primaryTickSize = 50.0f;
			else
				primaryTickSize = suggestedStepSize;
	
			primaryMaxValue = primaryMinValue + ((float) Math.ceil(maxValue / primaryTickSize)) * primaryTickSize;
	
			primaryUnitsLabel = WeatherUtils.unitShortDescription(Settings.getInstance().unitsHeight, WeatherUtils.UNIT_TYPE_HEIGHT);
			primaryColor = getResources().getColor(R.color.orange);
			label = "Waves";
		}
	}

	@Override
	public void setSecondaryAxisProperties() {
		if (weatherManager.getWaveCube() != null) {
			// Set only here. It is what makes the secondary VerticalAxisView draw anything.
			hasSecondaryData = true;

			WeatherCube waveCube = weatherManager.getWaveCube();
			float maxValue = waveCube.maxValueForParameter(WaveCube.PARAM_PERIOD, location.longitude, location.latitude, 0) + 0.000001f;
			secondaryMinValue = 0.0f;
			// Aims for about five ticks. A 12 s peak period gives 12.000001 / 5 ≈ 2.4, which snaps
			// to tick 5, so the maximum is ceil(2.4) × 5 = 15.
			float suggestedStepSize = (maxValue - secondaryMinValue) / 5.0f;
	
			if (suggestedStepSize < 0.5f)
				secondaryTickSize = 0.5f;
			else if (suggestedStepSize < 1.0f)
				secondaryTickSize = 1.0f;
			else if (suggestedStepSize < 2.0f)
				secondaryTickSize = 2.0f;
			else if (suggestedStepSize < 5.0f)
				secondaryTickSize = 5.0f;
			else if (suggestedStepSize < 10.0f)
				secondaryTickSize = 10.0f;
			else
				secondaryTickSize = suggestedStepSize;
	
			secondaryMaxValue = secondaryMinValue + ((float) Math.ceil(maxValue / secondaryTickSize)) * secondaryTickSize;	
	
			secondaryUnitsLabel = WeatherUtils.unitShortDescription(0, WeatherUtils.UNIT_TYPE_TIME);
	
			secondaryColor = getResources().getColor(R.color.dark_green);
		}
	}

	public WaveGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WaveGraphView(Context context) {
		super(context);
	}
}
