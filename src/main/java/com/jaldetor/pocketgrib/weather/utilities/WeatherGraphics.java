/*
 * Draws weather map symbols on an Android Canvas and holds the colour scales used to shade weather
 * layers. The current, wave and plain wind arrows each turn their value into a size factor and
 * pass it to drawArrowHead, which moves, scales and rotates the canvas before filling and
 * outlining one arrow path. A feathered wind symbol instead turns knots into 5-knot barb levels
 * and draws a shaft with pennants, full barbs and a half barb. Every draw method shares one static
 * Paint, so each call sets the properties it needs and leaves them for the next call. The five
 * ColorRange objects are built once at class load and are shared in the same way.
 */
package com.jaldetor.pocketgrib.weather.utilities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.jaldetor.pocketgrib.Settings;

public class WeatherGraphics
{
    public static final int GEOPOTENTIALHEIGHT_COLOR = Color.rgb(0, 0, 160);
    
    private static final int WIND_RADIUS = 22;
    private static final int WIND_BARB_ANGLE = 70;
    private static final float WIND_BARB_SPACING = 4.0f;
    private static final float WIND_ZERO_WIND_RADIUS = 3.0f;
    private static final float WIND_BARB_WIDTH = 2.0f;
    private static final float WIND_BARB_RADIUS = 5.0f;

    /**
     * Single paint reused by every draw method. A method that does not set a property, such as
     * style or anti-aliasing, draws with whatever value the previous call left on it.
     */
    private static Paint paint = new Paint();

    private static ColorRange capeColorRange;
    private static ColorRange relativeHumidityColorRange;
    private static ColorRange cloudCoverRange;
    private static ColorRange precipitationColorRange;
    private static ColorRange airTempColorRange;

    /**
     * Builds the five colour scales once. Each node array is ascending and pairs index by index
     * with a colour array of the same length.
     */
    static
    {
        float[] capeNodes =
        {
            0.0f, 100.0f, 200.0f, 500.0f, 1000.0f, 1500.0f, 2000.0f, 2500.0f, 3000.0f, 4000.0f
        };
        // The first colour has zero alpha, so a CAPE of 0 maps to a fully transparent colour.
        int[] capeColors = new int[]
        {
            HSVAToColor(0.0f, 0.0f, 1.0f, 0.0f),
            HSVAToColor(0.5972222f, 0.1f, 0.9f, 0.1f),
            HSVAToColor(0.5972222f, 0.5f, 0.8f, 0.7f),
            HSVAToColor(0.44444445f, 0.75f, 0.8f, 0.7f),
            HSVAToColor(0.33333334f, 1.0f, 0.8f, 0.7f),
            HSVAToColor(0.15277778f, 1.0f, 0.85f, 0.7f),
            HSVAToColor(0.097222224f, 1.0f, 1.0f, 0.7f),
            HSVAToColor(0.0f, 0.75f, 1.0f, 0.7f),
            HSVAToColor(0.0f, 1.0f, 1.0f, 0.7f),
            HSVAToColor(0.8333333f, 1.0f, 1.0f, 0.7f),
        };

        float[] humidityNodes =
        {
            0.0f, 15.0f, 30.0f, 40.0f, 50.0f, 60.0f, 70.0f, 80.0f, 90.0f, 100.0f
        };
        // Every humidity colour uses the same hue (160 degrees) and changes only saturation, value
        // and alpha. The first two entries have zero alpha, so 0 and 15 both map to transparent
        // colours.
        int[] humidityColors = new int[]
        {
            HSVAToColor(0.44444445f, 0.0f, 1.0f, 0.0f),
            HSVAToColor(0.44444445f, 0.03f, 0.98f, 0.0f),
            HSVAToColor(0.44444445f, 0.05f, 0.98f, 0.1f),
            HSVAToColor(0.44444445f, 0.08f, 0.96f, 0.2f),
            HSVAToColor(0.44444445f, 0.16f, 0.92f, 0.3f),
            HSVAToColor(0.44444445f, 0.25f, 0.88f, 0.4f),
            HSVAToColor(0.44444445f, 0.36f, 0.84f, 0.5f),
            HSVAToColor(0.44444445f, 0.48f, 0.82f, 0.6f),
            HSVAToColor(0.44444445f, 0.60f, 0.75f, 0.7f),
            HSVAToColor(0.44444445f, 0.65f, 0.60f, 0.7f),
        };

        float[] cloudNodes =
        {
            0.0f, 15.0f, 30.0f, 40.0f, 50.0f, 60.0f, 70.0f, 80.0f, 90.0f, 100.0f
        };
        // Zero saturation makes these greys, which lighten from value 0.65 to 1.0 as cover rises
        // while alpha climbs from 0 to 0.7.
        int[] cloudColors = new int[]
        {
            HSVAToColor(0.0f, 0.0f, 0.65f, 0.0f),
            HSVAToColor(0.0f, 0.0f, 0.65f, 0.0f),
            HSVAToColor(0.0f, 0.0f, 0.70f, 0.1f),
            HSVAToColor(0.0f, 0.0f, 0.75f, 0.2f),
            HSVAToColor(0.0f, 0.0f, 0.80f, 0.3f),
            HSVAToColor(0.0f, 0.0f, 0.85f, 0.4f),
            HSVAToColor(0.0f, 0.0f, 0.85f, 0.5f),
            HSVAToColor(0.0f, 0.0f, 0.90f, 0.6f),
            HSVAToColor(0.0f, 0.0f, 0.95f, 0.65f),
            HSVAToColor(0.0f, 0.0f, 1.0f, 0.7f),
        };

        float[] precipitationNodes =
        {
            0.0f, 0.1f, 0.2f, 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f,
        };
        // One blue hue (240 degrees) throughout, with value and alpha rising together across small
        // fractional nodes up to 4.0.
        int[] precipitationColors = new int[]
        {
            HSVAToColor(0.6666667f, 1.0f, 0.40f, 0.0f),
            HSVAToColor(0.6666667f, 1.0f, 0.40f, 0.1f),
            HSVAToColor(0.6666667f, 1.0f, 0.40f, 0.15f),
            HSVAToColor(0.6666667f, 1.0f, 0.42f, 0.2f),
            HSVAToColor(0.6666667f, 1.0f, 0.45f, 0.2f),
            HSVAToColor(0.6666667f, 1.0f, 0.47f, 0.3f),
            HSVAToColor(0.6666667f, 1.0f, 0.5f, 0.4f),
            HSVAToColor(0.6666667f, 1.0f, 0.53f, 0.5f),
            HSVAToColor(0.6666667f, 1.0f, 0.57f, 0.6f),
            HSVAToColor(0.6666667f, 1.0f, 0.6f, 0.7f),
        };

        // Nine nodes instead of ten, so airTempColors also has nine entries.
        float[] airTempNodes =
        {
            -30.0f, -20.0f, -10.0f, 0.0f, 10.0f, 20.0f, 30.0f, 40.0f, 50.0f
        };
        // Hue drops by 42.5 degrees for each 10-degree node, from 340 degrees at -30 down to 0 at
        // 50, with fixed saturation, value and alpha 0.7.
        int[] airTempColors = new int[]
        {
            HSVAToColor(0.9444444f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.8263889f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.7083333f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.5902778f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.4722222f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.35416666f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.2361111f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.11805555f, 0.8f, 1.0f, 0.7f),
            HSVAToColor(0.0f, 0.8f, 1.0f, 0.7f),
        };

        // The transparency setting is read once, when the class first loads. After that, only the
        // adjustment getters below change the ranges. The third argument differs per scale: 20 for
        // CAPE, 0.1 for precipitation and 1 for the rest.
        capeColorRange = new ColorRange(capeNodes, capeColors, 20, Settings.getInstance().layerTransparencyAdjustment);
        relativeHumidityColorRange = new ColorRange(humidityNodes, humidityColors, 1, Settings.getInstance().layerTransparencyAdjustment);
        cloudCoverRange = new ColorRange(cloudNodes, cloudColors, 1, Settings.getInstance().layerTransparencyAdjustment);
        precipitationColorRange = new ColorRange(precipitationNodes, precipitationColors, 0.1f, Settings.getInstance().layerTransparencyAdjustment);
        airTempColorRange = new ColorRange(airTempNodes, airTempColors, 1, Settings.getInstance().layerTransparencyAdjustment);
    }

    public static int HSVAToColor(float h, float s, float v, float a)
    {
        // Hue comes in as a 0..1 fraction and is scaled to degrees. Alpha 0..1 is scaled to 0..255
        // and truncated, so 0.7 gives 178 (from 178.5).
        return Color.HSVToColor((int)(a * 255.0f), new float[] { h * 360.0f, s, v });
    }

    public static void drawArrowHead(Canvas canvas, float modifier, int x, int y, float rotation, int color, boolean originAtOrigin, boolean shadow, boolean antiAliased, float scaleModifier)
    {
        // Paired with the restore at the end, so the translate, scale and rotate below do not leak
        // into the caller's later drawing.
        canvas.save();
        Path arrowPath = new Path();
        // The arrow is drawn around its own origin: the tip is at (0,-16), the wings at (±8,15),
        // and the notch between them at (0,9).
        arrowPath.moveTo(0, -16);
        arrowPath.lineTo(8, 15);
        arrowPath.lineTo(0, 9);
        arrowPath.lineTo(-8, 15);
        arrowPath.lineTo(0, -16);

        // With originAtOrigin false, (x,y) is the top-left of a 32-unit cell and the arrow is
        // centred 16 units in. The offset is in canvas units because it is applied before the
        // scale.
        if (originAtOrigin)
            canvas.translate(x, y);
        else
            canvas.translate(x + 16, y + 16);
        
        // Scaling after the translate keeps the position fixed while the path and the 0.7 outline
        // width below both grow with modifier times scaleModifier.
        canvas.scale(modifier * scaleModifier, modifier * scaleModifier);
        // The unrotated path points up the screen, so adding 180 makes a rotation of 0 point the
        // tip down. Positive angles turn clockwise on a Canvas.
        canvas.rotate(rotation + 180);

        // The shadow has radius 4, is offset 2 right and 2 down, and is half-transparent black.
        if (shadow)
            paint.setShadowLayer(4, 2, 2, 0x80000000);
        else
            paint.clearShadowLayer();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(arrowPath, paint);
        // Cleared right after the fill, so the outline casts no shadow and the shared paint does
        // not carry a shadow into other methods.
        paint.clearShadowLayer();

        paint.setAntiAlias(antiAliased);
        paint.setStrokeWidth(0.7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(arrowPath, paint);
        
        canvas.restore();
    }

    public static void drawCurrentArrow(Canvas canvas, float modifier, int x, int y, float current, float towards, boolean originAtOrigin, boolean antiAliased, float scaleModifier)
    {
        // sqrt(0.01 + current) / 2 is clamped to [0.25, 1]. A current of 1.0 gives about 0.50, and
        // the size stops growing near 3.99. The result is then scaled by modifier.
        float drawingModifier = (float) Math.sqrt(0.01f + current) / 2.0f;
        drawingModifier = MathUtils.clamp(drawingModifier, 0.25f, 1.0f);
        drawingModifier = modifier * drawingModifier;
        int color = Color.YELLOW;
        // The direction is cast to int, so fractional degrees are dropped before rotating.
        drawArrowHead(canvas, drawingModifier, x, y, (int) towards, color, originAtOrigin, false, antiAliased, scaleModifier);
    }

    public static void drawWaveArrow(Canvas canvas, float modifier, int x, int y, float height, float towards, boolean originAtOrigin, boolean antiAliased, float scaleModifier)
    {
        // Same curve as the current arrow but divided by 3. The size hits the 0.25 floor at
        // heights up to about 0.55 and reaches full size near 8.99; a height of 2 gives
        // sqrt(2.01)/3, about 0.47.
        float drawingModifier = (float) Math.sqrt(0.01f + height) / 3.0f;
        drawingModifier = MathUtils.clamp(drawingModifier, 0.25f, 1.0f);
        drawingModifier = modifier * drawingModifier;
        // Orange
        int color = 0xFFFF7F00;
        drawArrowHead(canvas, drawingModifier, x, y, (int) towards, color, originAtOrigin, false, antiAliased, scaleModifier);
    }

    public static void drawWaveCircle(Canvas canvas, float modifier, int x, int y, float height, boolean originAtOrigin, boolean antiAliased, float strokeWidth)
    {
        // Uses the same sizing as drawWaveArrow, so a circle and an arrow for one height match in
        // size.
        float drawingModifier = (float) Math.sqrt(0.01f + height) / 3.0f;
        drawingModifier = MathUtils.clamp(drawingModifier, 0.25f, 1.0f);
        // Orange
        int color = 0xFFFF7F00;
        paint.setStyle(Paint.Style.FILL); 
        paint.setColor(color);
        // No canvas transform is applied here, so the circle is centred on (x,y) itself. For
        // height 2 and modifier 1, the radius is 16 × 0.47, about 7.6. The outline width is in
        // plain canvas units.
        canvas.drawCircle(x, y, 16 * drawingModifier * modifier, paint);

        paint.setAntiAlias(antiAliased);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, 16 * drawingModifier * modifier, paint);
    }

    public static void drawWindArrow(Canvas canvas, float modifier, int x, int y, float speed, float towards, boolean originAtOrigin, boolean antiAliased, float scaleModifier)
    {
        // Linear growth with no lower clamp: speed 0 gives 0.5, speed 30 reaches the cap of 1, and
        // any faster speed stays at 1.
        float drawingModifier = (speed / 60.0f) + 0.5f;
        drawingModifier = Math.min(1, drawingModifier);
        drawingModifier = drawingModifier * modifier;
        int color = Color.RED;
        drawArrowHead(canvas, drawingModifier, x, y, (int) towards, color, originAtOrigin, false, antiAliased, scaleModifier);
    }

    public static void drawWindArrowFeathered(Canvas canvas, float modifier, double x, double y, float knots, float towards, boolean antiAliased, float strokeWidthModifier)
    {
        int barbLevels = 1;
        // Each level above the first is 5 knots, with steps at 2.5 + 5n. For example, 3 knots
        // gives (int)0.5 / 5 + 1 = 1, 7.4 gives 4 / 5 + 1 = 1, 7.5 gives 2, and 52.5 gives 11. The
        // cast applies before the integer division.
        barbLevels = knots <= 2.0f ? 0 : (knots <= 2.5 ? 1 : (int)(knots - 2.5) / 5 + 1);

        int color = Color.RED;
        // The double coordinates are narrowed to float, and the direction is cast to int.
        drawWindArrowFeathered(canvas, modifier, (float)x, (float)y, barbLevels, (int)towards, color, false, antiAliased, strokeWidthModifier);
    }

    public static ColorRange getAirTempColorRange()
    {
        return airTempColorRange;
    }

    public static ColorRange getCapeColorRange()
    {
        return capeColorRange;
    }

    public static ColorRange getCloudCoverColorRange()
    {
        return cloudCoverRange;
    }

    public static ColorRange getPrecipitationColorRange()
    {
        return precipitationColorRange;
    }

    public static ColorRange getRelativeHumidityColorRange()
    {
        return relativeHumidityColorRange;
    }

    public static ColorRange getAirTempColorRange(float adjustment)
    {
        // The adjustment is applied to the single shared range, so it stays in effect for every
        // later caller, including the no-argument getter.
        airTempColorRange.setAlphaAdjustment(adjustment);
        return airTempColorRange;
    }

    public static ColorRange getCapeColorRange(float adjustment)
    {
        // As with air temperature, this changes the one shared CAPE range.
        capeColorRange.setAlphaAdjustment(adjustment);
        return capeColorRange;
    }

    public static ColorRange getCloudCoverColorRange(float adjustment)
    {
        // Changes the one shared cloud cover range.
        cloudCoverRange.setAlphaAdjustment(adjustment);
        return cloudCoverRange;
    }

    public static ColorRange getPrecipitationColorRange(float adjustment)
    {
        // Changes the one shared precipitation range.
        precipitationColorRange.setAlphaAdjustment(adjustment);
        return precipitationColorRange;
    }

    public static ColorRange getRelativeHumidityColorRange(float adjustment)
    {
        // Changes the one shared humidity range.
        relativeHumidityColorRange.setAlphaAdjustment(adjustment);
        return relativeHumidityColorRange;
    }

    public static void drawWindArrowFeathered(Canvas canvas, float modifier, float x, float y, int barbLevels, int towards, int colour, boolean originAtOrigin, boolean antiAliased, float strokeWidthModifier)
    {
        // The colour is set before the level check, so a call with more than 50 levels still
        // changes the shared paint even though it draws nothing.
        paint.setColor(colour);

        if (barbLevels <= 50)
        {
            // Calm wind is drawn as a small stroked circle of fixed radius 3. This radius is not
            // scaled by modifier.
            if (barbLevels == 0)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1.25f * strokeWidthModifier);
                canvas.drawCircle(x, y, WIND_ZERO_WIND_RADIUS, paint);
            }
            else if (barbLevels == 1)
            {
                // Shaft length grows with the number of barbs
                int shaftLength = (int) ((19 + ((barbLevels / 2))) * modifier);
                // With a single level, barbLevels / 2 is 0, so the shaft is 19 × modifier,
                // truncated to int. The shaft runs from (x,y) toward towards; the cos term is
                // subtracted because screen y grows downward.
                paint.setAntiAlias(antiAliased);
                paint.setStrokeWidth(1.25f * strokeWidthModifier);

                canvas.drawLine
                (
                    x,
                    y,
                    x + WeatherUtils.sin(towards, shaftLength),
                    y - WeatherUtils.cos(towards, shaftLength),
                    paint
                );
    
                // The lone half barb sits 4 × modifier in from the shaft tip, is 7 × modifier long
                // and leans 70 degrees off the shaft. With modifier 1, it starts at offset 15 of a
                // 19-unit shaft.
                shaftLength = (int) (shaftLength - modifier * 4.0);
                canvas.drawLine
                (
                    x + WeatherUtils.sin(towards, shaftLength),
                    y - (WeatherUtils.cos(towards, shaftLength)),
                    x + WeatherUtils.sin(towards, shaftLength) + WeatherUtils.sin(towards + WIND_BARB_ANGLE, (int)(7.0f * modifier)),
                    y - (WeatherUtils.cos(towards, shaftLength)) - WeatherUtils.cos(towards + WIND_BARB_ANGLE, (int)(7.0f * modifier)),
                    paint
                );
            }
            else if (barbLevels > 1)
            {
                // Shaft length grows with the number of barbs
                int shaftLength = (int) ((19 + ((barbLevels / 2))) * modifier);
                // FILL_AND_STROKE fills the pennant triangles and also serves the plain lines
                // drawn below.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1.25f * strokeWidthModifier);

                int k;
                // Counts the pennants drawn, barbLevels / 10, so the barb loop knows the levels
                // already used and where to start along the shaft.
                int numbPolys = 0;
                // One filled pennant per 10 barb units
                for (k = 0; k < (barbLevels / 10); k++)
                {
                    Path arrowPath = new Path();
                    // Pennant k starts 4k × modifier in from the tip. Its second point is 3 ×
                    // modifier further out, so the first pennant extends past the shaft tip. Its
                    // third point stands 10 × modifier off at 90 degrees. The fill closes the
                    // triangle.
                    int offset = (int) (shaftLength - WIND_BARB_SPACING * k * modifier);
                    arrowPath.moveTo(x + WeatherUtils.sin(towards, offset), y - (WeatherUtils.cos(towards, offset)));
                    offset = (int) (shaftLength + (3.0f - WIND_BARB_SPACING * k) * modifier);
                    arrowPath.lineTo(x + WeatherUtils.sin(towards, offset), y - (WeatherUtils.cos(towards, offset)));
                    arrowPath.lineTo((x + WeatherUtils.sin(towards, offset)) + WeatherUtils.sin(towards + 90, (int)(WIND_BARB_RADIUS * 2 * modifier)),
                    y - (WeatherUtils.cos(towards, offset)) - WeatherUtils.cos(towards + 90, (int)(WIND_BARB_RADIUS * 2 * modifier)));
                    canvas.drawPath(arrowPath, paint);
                    numbPolys++;
                }

                // The shaft is drawn after the pennants, from the station point out to
                // shaftLength.
                canvas.drawLine
                (
                    x,
                    y,
                    x + WeatherUtils.sin(towards, shaftLength),
                    y - WeatherUtils.cos(towards, shaftLength),
                    paint
                );

                // Full barbs follow the pennants along the shaft
                int barbIndex = numbPolys;
                // Uses the levels left after pennants, r = barbLevels − 10 × numbPolys. Stepping
                // by 2 while k < r − 1 draws floor(r / 2) full barbs: r = 3 draws one and r = 4
                // draws two. For 13 levels, the shaft is 25, the pennant starts at 25, one full
                // barb sits at 21 and the half barb at 17.
                for (k = 0; k < barbLevels - 10 * numbPolys - 1; k = k + 2)
                {
                    // barbIndex continues from the pennant count, so barbs follow the pennants 4 ×
                    // modifier apart toward the station. Each barb is 10 × modifier long and
                    // angled 70 degrees off the shaft.
                    int offset = (int) (shaftLength - WIND_BARB_SPACING * barbIndex * modifier);
                    float x1 = x + WeatherUtils.sin(towards, offset);
                    float y1 = y - WeatherUtils.cos(towards, offset);
                    float x2 = x + WeatherUtils.sin(towards, offset) + WeatherUtils.sin(towards + WIND_BARB_ANGLE, (int)(WIND_BARB_RADIUS * 2 * modifier));
                    float y2 = y - (WeatherUtils.cos(towards, offset)) - WeatherUtils.cos(towards + WIND_BARB_ANGLE, (int)(WIND_BARB_RADIUS * 2 * modifier));
                    canvas.drawLine(x1, y1, x2, y2, paint);
                    barbIndex++;
                }

                // Odd count ends with a half barb
                if (barbLevels % 2 == 1)
                {
                    // Pennants use 10 levels each, so testing barbLevels instead of the remainder
                    // gives the same parity. The half barb is WIND_BARB_RADIUS long, half a full
                    // barb.
                    int offset = (int) (shaftLength - WIND_BARB_SPACING * barbIndex * modifier);
                    // Placed one spacing beyond the last full barb, because barbIndex was advanced
                    // after each one.
                    float x1 = x + WeatherUtils.sin(towards, offset);
                    float y1 = y - WeatherUtils.cos(towards, offset);
                    float x2 = x + WeatherUtils.sin(towards, offset) + WeatherUtils.sin(towards + WIND_BARB_ANGLE, (int)(WIND_BARB_RADIUS * modifier));
                    float y2 = y - (WeatherUtils.cos(towards, offset)) - WeatherUtils.cos(towards + WIND_BARB_ANGLE, (int)(WIND_BARB_RADIUS * modifier));
                    canvas.drawLine(x1, y1, x2, y2, paint);
                }
            }
        }
    }
}
