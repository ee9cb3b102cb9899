/*
 * Draws the wind barb legend: a centred unit title, then one sample feathered arrow per legend
 * speed with its number beside it. The inherited unit picks the speed list. Beaufort uses its own
 * list and a drawing overload that also passes Color.RED and false. Any other unit uses the knot
 * list. Rows are 20 units apart from y = 30, scaled by pixelDensity, so the eight rows end at y =
 * 170.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.text.NumberFormat;

public class WindBarbLegendView extends LegendView {
	
	/**
	 * Both lists hold eight speeds in descending order, so the strongest arrow sits on the top
	 * row.
	 */
	private static final int[] KNOT_LEGEND_VALUES = new int[] {60, 45, 30, 20, 15, 10, 5, 0};
	private static final int[] BEAUFORT_LEGEND_VALUES = new int[] {10, 8, 6, 4, 3, 2, 1, 0};

	public WindBarbLegendView(Context context) {
		super(context);
	}

	public WindBarbLegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindBarbLegendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
				
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(11 * pixelDensity);
		// Center the view title and draw it
		String unitLabel = WeatherUtils.unitShortDescription(unit, baseUnitType);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(unitLabel, 25 * pixelDensity, 12 * pixelDensity, paint);
		
		int[] legendValues = unit == WeatherUtils.UNIT_SPEED_BEAUFORT ? BEAUFORT_LEGEND_VALUES : KNOT_LEGEND_VALUES;
		for (int i = 0, yOff = 0; i < legendValues.length; i++, yOff += 20) {
			
			// Draw the actual wind arrow sample for the current speed
			if (legendValues[i] == 0) {
				if (unit == WeatherUtils.UNIT_SPEED_BEAUFORT) {
					WeatherGraphics.drawWindArrowFeathered(canvas, 0.8f * pixelDensity, 20 * pixelDensity, (30 + yOff - 5) * pixelDensity, legendValues[i], 30, Color.RED, false, true, pixelDensity);
				} else {
					WeatherGraphics.drawWindArrowFeathered(canvas, 0.8f * pixelDensity, 20 * pixelDensity, (30 + yOff - 5) * pixelDensity, legendValues[i], 30.0f, true, pixelDensity);
				}
			} else {
				if (unit == WeatherUtils.UNIT_SPEED_BEAUFORT) {
					WeatherGraphics.drawWindArrowFeathered(canvas, 0.8f * pixelDensity, 15 * pixelDensity, (30 + yOff + 3) * pixelDensity, legendValues[i], 30, Color.RED, false, true, pixelDensity);
				} else {
					WeatherGraphics.drawWindArrowFeathered(canvas, 0.8f * pixelDensity, 15 * pixelDensity, (30 + yOff + 3) * pixelDensity, legendValues[i], 30.0f, true, pixelDensity);	
				}
			}
			
			// Draw the numerical wind speed units next to the sample arrow
			if (unit == 0) {
				String speedLabel = NumberFormat.getInstance().format(legendValues[i] / 2.0f);
				canvas.drawText(speedLabel, 38 * pixelDensity, (30 + yOff) * pixelDensity, paint);
			} else {
				String speedLabel = Integer.toString(legendValues[i]);
				canvas.drawText(speedLabel, 38 * pixelDensity, (30 + yOff) * pixelDensity, paint);
			}	
		}
		
	}
}
