/*
 * Draws a geopotential height scale with tick marks every 60 units in the height colour, heavier
 * every 240. Black labels for each entry of legendValues are spaced evenly down a 160 dp bar. The
 * list must be in descending order with at least two distinct values, because its first element is
 * taken as the top of the scale and its last as the bottom. When the display unit differs from the
 * base unit, labels are converted and rounded to two decimals.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.List;

public class GeopotentialHeightLegendView extends LegendView {
    private List<Integer> legendValues;

    public GeopotentialHeightLegendView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float yStart = pixelDensity * 15;
        float barHeight = pixelDensity * 160;
        float xStart = pixelDensity * 15;
        float tickLength = pixelDensity * 11;

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pixelDensity * 11);
        String units = WeatherUtils.unitShortDescription(unit, baseUnitType);

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(units, pixelDensity * 20, pixelDensity * 12, paint);

        paint.setColor(WeatherGraphics.GEOPOTENTIALHEIGHT_COLOR);

        int maxValue = legendValues.get(0);
        int minValue = legendValues.get(legendValues.size() - 1);

        int range = maxValue - minValue;
        maxValue = legendValues.get(0);

        // Pixels per height unit. With the builder's values 5880 to 5460 the range is 420, so each
        // unit is 160/420 dp.
        float yPerUnit = barHeight / range;

        for (int i = 0; i <= range; i += 60) {
            // 240 is major grid line granularity
            if ((maxValue - i) % 240 == 0) {
                paint.setStrokeWidth(pixelDensity * 2.5f);
            } else {
                paint.setStrokeWidth(pixelDensity * 1);
            }

            canvas.drawLine(xStart, yStart + (i * yPerUnit), xStart + tickLength,
                    yStart + (i * yPerUnit), paint);
        }

        int ticks = legendValues.size();
        // Labels are spaced by index, not by value, so they line up with the ticks only when the
        // list entries are evenly 60 apart, as the builder's are.
        float tickSpacing = (barHeight / (ticks - 1));

        paint.setColor(Color.BLACK);
        paint.setTextSize(pixelDensity * 10);
        paint.setTextAlign(Paint.Align.LEFT);


        for (int i = 0; i < ticks; i++) {
            Number value = legendValues.get(i);

            if (baseUnit != unit) {
                // Rounds to two decimals: a converted 18.3456 becomes round(1834.56) = 1835, then
                // 18.35.
                value = (float) (Math.round(WeatherUtils.convertValueToUnit(value.floatValue(), baseUnitType,
                        baseUnit, unit) * 100)) / 100;
            }

            Rect tBounds = new Rect();
            paint.getTextBounds(value.toString(), 0, value.toString().length(), tBounds);

            // Adding half the integer text-bounds height roughly centres the label on its tick's
            // y.
            canvas.drawText(value.toString(), xStart + tickLength + pixelDensity * 1,
                    yStart + (i * tickSpacing) + (tBounds.height() / 2), paint);
        }
    }

    public GeopotentialHeightLegendView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GeopotentialHeightLegendView(Context context) {
        super(context);
    }

    public List<Integer> getLegendValues() {
        return legendValues;
    }

    public void setLegendValues(List<Integer> legendValues) {
        this.legendValues = legendValues;
    }
}
