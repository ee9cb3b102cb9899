/*
 * Draws a legend column of sample wave or current arrows, each with its magnitude as a label. The
 * base class first draws the rotated parameter title. onDraw then adds the unit name at the top
 * and one row for each entry of legendValues, 20 dp apart. Arrow size comes from the raw base-unit
 * value, and the label from that value converted to the display unit.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.List;

public class ArrowLegendView extends LegendView {
    public static final int WAVE_ARROW_TYPE = 0;
    public static final int CURRENT_ARROW_TYPE = 1;

    /**
     * Magnitudes in the base unit, drawn top to bottom in list order. Must be set before the view
     * draws, because onDraw iterates it directly.
     */
    private List<Float> legendValues;

    /**
     * Any value other than WAVE_ARROW_TYPE draws current arrows, and the default 0 draws wave
     * arrows.
     */
    private int type; // WAVE_ARROW_TYPE or CURRENT_ARROW_TYPE

    public ArrowLegendView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pixelDensity * 11);
        String units = WeatherUtils.unitShortDescription(unit, baseUnitType);

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(units, pixelDensity * 25, pixelDensity * 12, paint);

        float yStart = 0;
        for (Number value : legendValues) {
            float x = pixelDensity * 18;
            // Row n is centred at 26 + 20n dp, so the eight builder values span 26 to 166 dp of
            // the 180 dp view.
            float y = pixelDensity * (yStart + 26);

            if (type == WAVE_ARROW_TYPE) {
                WeatherGraphics.drawWaveArrow(canvas, 0.8f, (int) x, (int) y, value.floatValue(), 45f, true, true, pixelDensity);
            } else {
                WeatherGraphics.drawCurrentArrow(canvas, 0.8f, (int) x, (int) y, value.floatValue(), 45f, true, true, pixelDensity);
            }

            // Conversion runs after the arrow is drawn, so the arrow keeps its base-unit size.
            // Converted labels are rounded to whole numbers but still print as floats, e.g. 3
            // becomes "3.0".
            if (baseUnit != unit) {
                value = Float.valueOf(Math.round(WeatherUtils.convertValueToUnit(value.floatValue(),
                        baseUnitType, baseUnit, unit)));
            }

            canvas.drawText(value.toString(), pixelDensity * 36, pixelDensity * (yStart + 30), paint);
            yStart += 20;
        }
    }

    public ArrowLegendView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ArrowLegendView(Context context) {
        super(context);
    }

    public List<Float> getLegendValues() {
        return legendValues;
    }

    public int getType() {
        return type;
    }

    public void setLegendValues(List<Float> legendValues) {
        this.legendValues = legendValues;
    }

    public void setType(int type) {
        this.type = type;
    }
}
