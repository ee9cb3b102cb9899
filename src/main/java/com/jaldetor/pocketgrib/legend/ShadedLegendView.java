/*
 * Draws a vertical colour bar for a ColorRange, lowest value at the bottom, over a grey-and-white
 * checker so translucent colours stay visible. The bar is 12 x 160 dp. Its gradient is painted one
 * pixel row at a time by interpolating between adjacent colours, which are spread evenly along the
 * bar. Tick labels come from the range's values, are converted when the display unit differs from
 * the base unit, and are formatted for the default locale.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.jaldetor.pocketgrib.weather.utilities.ColorRange;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.text.NumberFormat;

public class ShadedLegendView extends LegendView {

    /**
     * Must be set before drawing, with at least two colours and at least as many values as
     * colours.
     */
    private ColorRange colorRange;

    public ShadedLegendView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float yStart = pixelDensity * 15;
        float barHeight = pixelDensity * 160;
        float xStart = pixelDensity * 15;
        float barWidth = pixelDensity * 12;

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pixelDensity * 11);
        String units = WeatherUtils.unitShortDescription(unit, baseUnitType);

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(units, xStart + barWidth / 2, pixelDensity * 12, paint);

        // Draw background for transparent sections
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(xStart, yStart, xStart + barWidth, yStart + barHeight, paint);

        paint.setColor(0xFFE0E0E0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Each 10 dp step paints a 6 x 5 dp grey square at the top-left and another at the
        // bottom-right, leaving the other two quarters white.
        for (float i = 0; i < barHeight; i += pixelDensity * 10) {

            canvas.drawRect(xStart, yStart + i, xStart + (pixelDensity * 6),
                    yStart + i + (pixelDensity * 5), paint);

            canvas.drawRect(xStart + (pixelDensity * 6), yStart + i + (pixelDensity * 5),
                    xStart + (pixelDensity * 12), yStart + i + (pixelDensity * 10), paint);
        }

        int ticks = colorRange.getColors().length;
        // Distance between adjacent colour stops. With 5 colours at density 1 it is 160/4 = 40 px.
        float tickSpacing = (barHeight / (ticks - 1));

        // Draw each color for the section of the bar
        for (float i = 0; i < barHeight; i++) {
            int nextColor = (int) (i / tickSpacing);

            // Fraction of the way through the current segment. At i = 50 with spacing 40,
            // nextColor is 1 and perc is (50 - 40)/40 = 0.25, a quarter of the way from colour 1
            // to colour 2. Because i stays below barHeight, nextColor is at most ticks - 2, so
            // nextColor + 1 is in range.
            float perc = (float) (i - (Math.floor(i / tickSpacing) * tickSpacing)) / tickSpacing;
            int color = ColorRange.interpolateColors(colorRange.getColors()[nextColor],
                    colorRange.getColors()[nextColor + 1], perc);

            paint.setColor(color);

            // Rows are counted in whole pixels up from the bottom edge, whatever the density, so
            // colour 0 sits at the bottom.
            canvas.drawRect(xStart, yStart + barHeight - i, xStart + barWidth,
                    yStart + barHeight - i + 1, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(xStart, yStart, xStart + barWidth, yStart + barHeight, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        String lastNumberStr = "";

        for (int i = 0; i < ticks; i++) {
            float value = colorRange.getValues()[i];

            if (unit != baseUnit) {
                value = WeatherUtils.convertValueToUnit(value, baseUnitType, baseUnit, unit);
            }

            String numberStr = NumberFormat.getInstance().format(value);

            // Only a label equal to the one just drawn is skipped, so neighbouring values that
            // format the same after conversion print once. Their ticks are still drawn.
            if (!numberStr.equals(lastNumberStr)) {

                lastNumberStr = numberStr;

                Rect tBounds = new Rect();
                paint.getTextBounds(numberStr, 0, numberStr.length(), tBounds);

                // Label i is placed (ticks - 1 - i) spacings from the top, so value 0 is at the
                // bottom, matching the gradient. Half the text height, less 1 dp, centres it on
                // the tick.
                canvas.drawText(numberStr, xStart + barWidth + pixelDensity * 4,
                        yStart + ((ticks - 1 - i) * tickSpacing) + (tBounds.height() / 2)
                                - pixelDensity * 1, paint);
            }

            // Ticks are indexed from the top, which gives the same evenly spaced positions as the
            // labels. Each tick extends 2 dp on either side of the bar's right edge.
            canvas.drawLine(xStart + barWidth - (pixelDensity * 2),
                    yStart + (i * tickSpacing),
                    xStart + barWidth + (pixelDensity * 2),
                    yStart + (i * tickSpacing),
                    paint);
        }
    }

    public ShadedLegendView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ShadedLegendView(Context context) {
        super(context);
    }

    public ColorRange getColorRange() {
        return colorRange;
    }

    public void setColorRange(ColorRange colorRange) {
        this.colorRange = colorRange;
    }
}
