/*
 * Renders gridded weather data for one selected date on top of an osmdroid map. draw checks each
 * layer's display setting and whether its cube has a frame for currentDate, then paints shaded
 * colour fields, arrow or symbol grids, contour lines and pressure H/L marks in a fixed order.
 * Every layer turns the view's degrees per pixel, scaled by drawQuality and pixelDensity, into a
 * sampling step fitted by powers of two to the cube's grid spacing. It then walks that grid in
 * latitude and longitude and projects each node to pixels. All layers share one Paint, and each
 * draw records its duration so the last three can be averaged beside the current and last-used
 * quality.
 */
package com.jaldetor.pocketgrib.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.CapeCube;
import com.jaldetor.pocketgrib.weather.CloudCoverCube;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.GeopotentialHeightCube;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.RelHumidityCube;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherFrame;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;
import com.jaldetor.pocketgrib.weather.utilities.ColorRange;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;
import com.jaldetor.pocketgrib.weather.utilities.Vector;
import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;

import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class WeatherOverlay extends Overlay
{
    /**
     * Fixed equatorial reference points for pixelsPerDegreeLongitude, in microdegrees as the int
     * GeoPoint constructor takes them: 0° and 30°E, with -180° and -150° as a fallback pair also
     * 30° apart.
     */
    private static GeoPoint geoPoint1 = new GeoPoint(0,0);
    private static GeoPoint geoPoint2 = new GeoPoint(0,30000000);
    private static GeoPoint geoPoint3 = new GeoPoint(0,-180000000);
    private static GeoPoint geoPoint4 = new GeoPoint(0,-150000000);

    /**
     * One Paint shared by every layer; each draw method sets the colour, style, stroke or text
     * size it needs before drawing, so any setting a layer does not reset carries over from the
     * layer drawn before it.
     */
    private Paint paint = new Paint();
    /**
     * Running totals over every completed draw call, used only for the average written to the log.
     */
    private long totalDrawTime = 0;
    private int totalDrawCount = 0;
    private WeatherManager weatherManager;
    private Date currentDate;
    /**
     * Durations in milliseconds of the three most recent draws, newest first; -1 marks a slot not
     * yet filled.
     */
    private long lastDrawTime = -1;
    private long secondLastDrawTime = -1;
    private long thirdLastDrawTime = -1;
    /**
     * Set at the end of the first complete pass of draw and never cleared here.
     */
    private boolean hasDrawn = false;
    /**
     * The drawQuality in effect when draw last started; 0 until draw has run once.
     */
    private int lastDrawQuality = 0;


    /**
     * Quality levels where a larger number samples the grids more coarsely; setDrawQuality clamps
     * to the range 1..10 given by BEST and WORST.
     */
    public static int DRAW_QUALITY_BEST = 1;
    public static int DRAW_QUALITY_GOOD = 3;
    public static int DRAW_QUALITY_MEDIUM = 3;
    public static int DRAW_QUALITY_WORSE = 7;
    public static int DRAW_QUALITY_WORST = 10;
    /**
     * Current quality multiplier used by every sampling-step formula; the constructor starts it at
     * DRAW_QUALITY_BEST.
     */
    int drawQuality;
    /**
     * Screen density factor; it multiplies sampling steps, stroke widths, symbol scales and text
     * size so they keep their physical size on denser screens.
     */
    private float pixelDensity;
    private static final String TAG = WeatherOverlay.class.getSimpleName();

    /*  Constructors    */
    public WeatherOverlay(Context context, WeatherManager weatherManager, Date date, float pixelDensity) {
        super(context);
        this.weatherManager = weatherManager;
        this.currentDate = date;
        this.pixelDensity = pixelDensity;
        System.out.println("pixelDensity:"+pixelDensity);
        drawQuality = DRAW_QUALITY_BEST;
    }

    /**
     * Picks a sampling step tied to the grid spacing baseVal by powers of two. If baseVal exceeds
     * minVal it halves while the half still exceeds minVal, giving the finest such step above
     * minVal; e.g. minVal 0.08, baseVal 0.5 gives 0.25 then 0.125. Otherwise it doubles until
     * reaching minVal; e.g. minVal 1.1, baseVal 0.25 gives 0.5, 1.0, 2.0. baseVal must be positive
     * or the doubling loop never ends.
     */
    private double minimumMultipleRes(double minVal, double baseVal){
        if (baseVal > minVal) {
            while (baseVal/2 > minVal) { baseVal = baseVal/2; }
        } else {
            while (baseVal < minVal) { baseVal += baseVal;}
        }
        return baseVal;
    }

    /**
     * Draws contour lines of the cube's height parameter at a 60-unit interval, with every fourth
     * line (multiples of 240) thicker. Cells are walked row by row from imageTop down and column
     * by column from the cube's left edge, and each cell that crosses a band goes to
     * drawIsobarRect. Returns with nothing drawn when the cube or date is null or the cube has no
     * frame for the date.
     */
    private void drawGeopotentialHeight(Canvas canvas, MapView mapView, GeopotentialHeightCube geopotentialHeightCube, Date date) {
        if (geopotentialHeightCube == null || date == null) { return; }
        if (!geopotentialHeightCube.containsDataForDate(date)) { return; }

        // The view's top-left and bottom-right corners in geographic coordinates bound the area
        // worth drawing.
        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        // For example drawQuality 1 gives 4 and DRAW_QUALITY_WORST gives 22, the target cell
        // spacing in pixels before density.
        int localQuality = drawQuality*2+2; //higher number gives lower quality

        // Degrees per pixel times the target pixel spacing: a 10° wide view on 1000 px at quality
        // 1 and density 2 gives 0.01 × 4 × 2 = 0.08°, which minimumMultipleRes then fits to the
        // grid spacing.
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*localQuality*pixelDensity;
        double latRes = minimumMultipleRes(minimumRes, geopotentialHeightCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, geopotentialHeightCube.getLonRes());

        paint.setColor(WeatherGraphics.GEOPOTENTIALHEIGHT_COLOR);
        paint.setAntiAlias(true);

        double imageLeft, imageRight, imageTop, imageBottom; //longitude-latitude limits for the extents of the drawn contour lines
        // Each limit is pulled in from the cube edge to the last whole step from that edge that
        // still lies outside the view, so drawn cells stay aligned to the cube grid. E.g. cube
        // left -20, view left 3.3, lonRes 1 gives -20 + floor(23.3) × 1 = 3. Cube edges inside the
        // view, or within one step of it, are kept as they are.
        imageLeft = ((geopotentialHeightCube.getLeft() < leftTop.getLongitudeE6() / 1E6f - lonRes) ? geopotentialHeightCube.getLeft() + Math.floor((leftTop.getLongitudeE6() / 1E6f - geopotentialHeightCube.getLeft()) / lonRes) * lonRes : geopotentialHeightCube.getLeft());
        imageRight = (geopotentialHeightCube.getRight() > rightBottom.getLongitudeE6() / 1E6f + lonRes ? geopotentialHeightCube.getRight() - Math.floor((geopotentialHeightCube.getRight() - rightBottom.getLongitudeE6() / 1E6f) / lonRes) * lonRes : geopotentialHeightCube.getRight());
        imageTop = (geopotentialHeightCube.getTop() > leftTop.getLatitudeE6() / 1E6f + latRes ? geopotentialHeightCube.getTop() - Math.floor((geopotentialHeightCube.getTop() - leftTop.getLatitudeE6() / 1E6f) / latRes) * latRes : geopotentialHeightCube.getTop());
        imageBottom = (geopotentialHeightCube.getBottom() < rightBottom.getLatitudeE6() / 1E6f - latRes ? geopotentialHeightCube.getBottom() + Math.floor((rightBottom.getLatitudeE6() / 1E6f - geopotentialHeightCube.getBottom()) / latRes) * latRes : geopotentialHeightCube.getBottom());

        // Pixel x of the cube's left edge; start begins here on every row and advances by one
        // step's width per column, drawn or not, so it follows justRightS across the row.
        Point loc = mapView.getProjection().toPixels(new GeoPoint((int) (imageTop * 1E6), (int)(geopotentialHeightCube.getLeft() * 1E6)), null);

        float pixelSize = pixelsPerDegreeLongitude(mapView);

        float currentTopV = 0;
        float currentBottomV = 0;
        float lastBottomV = 0;
        float nextTopV;
        float nextBottomV;
        WeatherFrame weatherFrame = geopotentialHeightCube.getFrame(date);
        // Each row spans y down to y - tempM; the last row is shortened so it ends exactly on
        // imageBottom.
        for (double y = imageTop; y > imageBottom; y -= latRes) {
            double tempM = latRes; if (y - latRes < imageBottom) { tempM = y - imageBottom;}
            final Point pointTop = mapView.getProjection().toPixels(new GeoPoint((int) (y * 1E6), (int) (geopotentialHeightCube.getLeft() * 1E6)), null);
            final Point pointBottom = mapView.getProjection().toPixels(new GeoPoint((int) ((y - tempM) * 1E6), (int) (geopotentialHeightCube.getLeft() * 1E6)), null);

            // Columns always start at the cube's left edge and every one is counted so start and
            // justRightS stay in step; only columns passing the longitude test are sampled and
            // drawn.
            int xSteps = (int)Math.ceil(geopotentialHeightCube.getWidth()/lonRes);
            double tempN = lonRes;
            double justRightS = geopotentialHeightCube.getLeft();
            float start = loc.x;
            for (int n = 0;n < xSteps; n++) {
                if (MathUtils.betweenLongitudesInclusive(justRightS, imageLeft, imageRight)) {


                    // Corners are named clockwise from top-left to match drawIsobarRect:
                    // currentTopV, nextTopV, nextBottomV, lastBottomV. Left-edge values are read
                    // only at the column equal to imageLeft; later cells reuse the previous cell's
                    // right-edge values.
                    if (justRightS == imageLeft) { currentTopV = weatherFrame.getValue(GeopotentialHeightCube.PARAM_500MB_HEIGHT,justRightS,y);
                        currentBottomV = weatherFrame.getValue(GeopotentialHeightCube.PARAM_500MB_HEIGHT,justRightS,y - tempM);}

                    // The last column ends on the cube's right edge rather than after a full step.
                    if (n == xSteps - 1) { tempN = geopotentialHeightCube.getRight() - justRightS;}

                    lastBottomV = currentBottomV;
                    nextTopV = weatherFrame.getValue(GeopotentialHeightCube.PARAM_500MB_HEIGHT,justRightS + tempN,y);
                    nextBottomV = weatherFrame.getValue(GeopotentialHeightCube.PARAM_500MB_HEIGHT, justRightS + tempN, y - tempM);

                    // Only cells whose corners fall in a different 60-unit band from the top-left
                    // corner are passed on; e.g. 5580 and 5630 share band 93 and are skipped,
                    // while 5580 and 5650 (bands 93 and 94) are drawn.
                    if (Math.floor(currentTopV/60) != Math.floor(nextTopV/60)
                            || Math.floor(currentTopV/60) != Math.floor(nextBottomV/60)
                            || Math.floor(currentTopV/60) != Math.floor(lastBottomV/60) ) {

                        drawIsobarRect(canvas, paint, 60f, 240f, (int)(start + 0.5),
                                pointTop.y, (int)(start + pixelSize*tempN + 0.5f), pointBottom.y,
                                currentTopV, nextTopV, nextBottomV, lastBottomV, 0);

                    }

                    currentTopV = nextTopV;
                    currentBottomV = nextBottomV;
                }

                start = (float)(start + pixelSize*lonRes);
                justRightS = justRightS + tempN;
                // Keeps the running longitude within -180..180 after it passes the antimeridian.
                if (justRightS > 180) {justRightS -= 360;}

            }
        }
    }

    //side A is the top side of the rectangle and so on around clockwise
    private void drawIsobarRect(Canvas canvas, Paint paint, float isobarInterval, float majorIsobarInterval, int Ax, int Ay, int Bx, int By, float cA, float cB, float cC, float cD, int step) {
        // Recursively draws contour segments through the cell (Ax,Ay)-(Bx,By) with corner values
        // cA..cD. While step is below 3 and any two corners differ by more than one interval, the
        // cell is split into four quadrants whose new corners are the edge midpoints and the
        // centre average, so at most three levels and 64 sub-cells result.
        if (step < 3 && (Math.abs(cA - cB) > isobarInterval || Math.abs(cA - cC) > isobarInterval || Math.abs(cA - cD) > isobarInterval || Math.abs(cB - cC) > isobarInterval || Math.abs(cB - cD) > isobarInterval || Math.abs(cC - cD) > isobarInterval)) {
            float cE = (cA + cB) / 2;
            float cF = (cB + cC) / 2;
            float cG = (cC + cD) / 2;
            float cH = (cD + cA) / 2;
            float cM = (cA + cB + cC + cD) / 4;


            // The odd remainder goes to the right and bottom quadrants so they end exactly on Bx
            // and By; a width of 7 splits into 0..3 and 3..7.
            int halfWidth = (Bx-Ax)/2; int halfHeight = (By-Ay)/2;
            int oddWidth = (Bx-Ax)%2; int oddHeight = (By-Ay)%2;
            drawIsobarRect(canvas, paint, isobarInterval, majorIsobarInterval, Ax, Ay, Ax + halfWidth, Ay + halfHeight, cA, cE, cM, cH, step+1);
            drawIsobarRect(canvas, paint, isobarInterval, majorIsobarInterval, Ax + halfWidth, Ay, Ax + halfWidth * 2 + oddWidth, Ay + halfHeight, cE, cB, cF, cM, step + 1);
            drawIsobarRect(canvas, paint, isobarInterval, majorIsobarInterval, Ax, Ay + halfHeight, Ax + halfWidth, Ay + halfHeight * 2 + oddHeight, cH, cM, cG, cD, step + 1);
            drawIsobarRect(canvas, paint, isobarInterval, majorIsobarInterval, Ax + halfWidth, Ay + halfHeight, Ax + halfWidth * 2 + oddWidth, Ay + halfHeight * 2 + oddHeight, cM, cF, cC, cG, step + 1);


        }
        else {
            // In a leaf cell each edge yields at most one crossing: the higher of its two band
            // boundaries, placed by linear interpolation along the edge. E.g. cA 1012, cB 1017,
            // interval 4 gives bands 253 and 254, level 1016, at 4/5 of the way from Ax to Bx. A
            // value of 0 marks an edge without a crossing, so a level of exactly 0 is treated as
            // none.
            int xLA = Ax; int yLA = Ay;
            float valueLA = 0;
            if (Math.floor(cA/isobarInterval) != Math.floor(cB/isobarInterval)) {
                valueLA = (float)Math.max(Math.floor(cA / isobarInterval), Math.floor(cB / isobarInterval)) * isobarInterval;
                yLA = Ay;
                xLA = (int) (Ax + (valueLA - cA) / (cB - cA) * (Bx - Ax));
            }
            // Edge B runs down the right side from (Bx,Ay) to (Bx,By).
            int xTB = Bx; int yTB = By;
            float valueTB = 0;
            if (Math.floor(cB/isobarInterval) != Math.floor(cC/isobarInterval)) {
                valueTB = (float)Math.max(Math.floor(cB / isobarInterval), Math.floor(cC / isobarInterval)) * isobarInterval;
                yTB = (int) (Ay + (valueTB - cB) / (cC - cB) * (By - Ay));
                xTB = Bx;
            }
            // Edge C runs along the bottom from right to left, so the interpolation measures from
            // Bx towards Ax.
            int xRC = Bx; int yRC = By;
            float valueRC = 0;
            if (Math.floor(cC/isobarInterval) != Math.floor(cD/isobarInterval)) {
                valueRC = (float)Math.max(Math.floor(cC / isobarInterval), Math.floor(cD / isobarInterval)) * isobarInterval;
                xRC = (int) (Bx + (valueRC - cC) / (cD - cC) * (Ax - Bx));
                yRC = By;
            }
            // Edge D runs up the left side from (Ax,By) back to (Ax,Ay).
            int xLD = Ax; int yLD = Ay;
            float valueLD = 0;
            if (Math.floor(cD/isobarInterval) != Math.floor(cA/isobarInterval)) {
                valueLD = (float)Math.max(Math.floor(cD / isobarInterval), Math.floor(cA / isobarInterval)) * isobarInterval;
                yLD = (int) (By + (valueLD - cD) / (cA - cD) * (Ay - By));
                xLD = Ax;
            }

            // Two crossings of the same level are joined by one straight segment: edge A is paired
            // with the first of B, C or D that matches, then B with C or D, then C with D.
            if (valueLA != 0) {
                // A level that is a whole multiple of the major interval gets twice the normal
                // stroke; with majorIsobarInterval 20, 1020 leaves remainder 0 and is thick while
                // 1016 leaves 16 and is thin.
                if (valueLA - Math.floor(valueLA/majorIsobarInterval)*majorIsobarInterval < 0.01f) {
                    paint.setStrokeWidth(pixelDensity*(4f/3));
                } else {
                    paint.setStrokeWidth(pixelDensity*(2f/3));
                }
                if (valueTB != 0 && valueLA == valueTB) {
                    canvas.drawLine(xLA, yLA, xTB, yTB, paint);
                } else if ( valueRC != 0 && valueLA == valueRC ) {
                    canvas.drawLine(xLA, yLA, xRC, yRC, paint);
                } else if ( valueLD != 0 && valueLA == valueLD ) {
                    canvas.drawLine(xLA, yLA, xLD, yLD, paint);
                }
            }
            if (valueTB != 0) {
                if (valueTB - Math.floor(valueTB/majorIsobarInterval)*majorIsobarInterval < 0.01f) {
                    paint.setStrokeWidth(pixelDensity*(4f/3));
                } else {
                    paint.setStrokeWidth(pixelDensity*(2f/3));
                }
                if (valueRC != 0 && valueTB == valueRC) {
                    canvas.drawLine(xTB, yTB, xRC, yRC, paint);
                } else if (valueLD != 0 && valueTB == valueLD) {
                    canvas.drawLine(xTB, yTB, xLD, yLD, paint);
                }
            }
            if (valueRC != 0) {
                if (valueRC - Math.floor(valueRC/majorIsobarInterval)*majorIsobarInterval < 0.01f) {
                    paint.setStrokeWidth(pixelDensity*(4f/3));
                } else {
                    paint.setStrokeWidth(pixelDensity*(2f/3));
                }
                if (valueLD != 0 && valueRC == valueLD) {
                    canvas.drawLine(xRC, yRC, xLD, yLD, paint);
                }
            }

        }
    }

    /**
     * Draws isobars for the pressure parameter by the same cell walk as drawGeopotentialHeight,
     * with the interval taken from Settings and thicker lines at multiples of 20.
     */
    private void drawPressure(Canvas canvas, MapView mapView, PressureCube pressureCube, Date date) {
        if (pressureCube == null || date == null) { return; }
        if (!pressureCube.containsDataForDate(date)) { return; }

        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        // Line spacing in the cube's pressure units; it is also the band width for the skip test
        // below.
        float isobarInterval = Settings.getInstance().displayIsobarInterval;
        int localQuality = drawQuality*2+2; //higher number gives lower quality
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*localQuality*pixelDensity;
        double latRes = minimumMultipleRes(minimumRes, pressureCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, pressureCube.getLonRes());

        // Isobars are black; each leaf cell sets its own stroke width.
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        double imageLeft, imageRight, imageTop, imageBottom; //longitude-latitude limits for the extents of the drawn isobars
        imageLeft = ((pressureCube.getLeft() < leftTop.getLongitudeE6() / 1E6f - lonRes) ? pressureCube.getLeft() + Math.floor((leftTop.getLongitudeE6() / 1E6f - pressureCube.getLeft()) / lonRes) * lonRes : pressureCube.getLeft());
        imageRight = (pressureCube.getRight() > rightBottom.getLongitudeE6() / 1E6f + lonRes ? pressureCube.getRight() - Math.floor((pressureCube.getRight() - rightBottom.getLongitudeE6() / 1E6f) / lonRes) * lonRes : pressureCube.getRight());
        imageTop = (pressureCube.getTop() > leftTop.getLatitudeE6() / 1E6f + latRes ? pressureCube.getTop() - Math.floor((pressureCube.getTop() - leftTop.getLatitudeE6() / 1E6f) / latRes) * latRes : pressureCube.getTop());
        imageBottom = (pressureCube.getBottom() < rightBottom.getLatitudeE6() / 1E6f - latRes ? pressureCube.getBottom() + Math.floor((rightBottom.getLatitudeE6() / 1E6f - pressureCube.getBottom()) / latRes) * latRes : pressureCube.getBottom());

        final Point loc = mapView.getProjection().toPixels(new GeoPoint((int) (imageTop * 1E6), (int)(pressureCube.getLeft() * 1E6)), null);

        float pixelSize = pixelsPerDegreeLongitude(mapView);

        float currentTopV = 0;
        float currentBottomV = 0;
        float lastBottomV = 0;
        float nextTopV;
        float nextBottomV;

        WeatherFrame weatherFrame = pressureCube.getFrame(date);
        for (double y = imageTop; y > imageBottom; y -= latRes) {
            double tempM = latRes; if (y - latRes < imageBottom) { tempM = y - imageBottom;}
            final Point pointTop = mapView.getProjection().toPixels(new GeoPoint((int) (y * 1E6), (int) (pressureCube.getLeft() * 1E6)), null);
            final Point pointBottom = mapView.getProjection().toPixels(new GeoPoint((int) ((y - tempM) * 1E6), (int) (pressureCube.getLeft() * 1E6)), null);

            int xSteps = (int)Math.ceil(pressureCube.getWidth()/lonRes);
            double tempN = lonRes;
            double justRightS = pressureCube.getLeft();
            float start = loc.x;
            for (int n = 0;n < xSteps; n++) {
                if (MathUtils.betweenLongitudesInclusive(justRightS, imageLeft, imageRight)) {



                    if (justRightS == imageLeft) { currentTopV = weatherFrame.getValue(PressureCube.PARAM_PRESSURE,justRightS,y);
                        currentBottomV = weatherFrame.getValue(PressureCube.PARAM_PRESSURE,justRightS,y - tempM);}

                    if (n == xSteps - 1) { tempN = pressureCube.getRight() - justRightS;}

                    lastBottomV = currentBottomV;
                    nextTopV = weatherFrame.getValue(PressureCube.PARAM_PRESSURE,justRightS + tempN,y);
                    nextBottomV = weatherFrame.getValue(PressureCube.PARAM_PRESSURE, justRightS + tempN, y - tempM);

                    // Same band test as in drawGeopotentialHeight using the configured interval;
                    // e.g. with interval 4, 1009 and 1011 share band 252 and the cell is skipped.
                    if (Math.floor(currentTopV/isobarInterval) != Math.floor(nextTopV/isobarInterval)
                            || Math.floor(currentTopV/isobarInterval) != Math.floor(nextBottomV/isobarInterval)
                            || Math.floor(currentTopV/isobarInterval) != Math.floor(lastBottomV/isobarInterval) ){

                        drawIsobarRect(canvas, paint, isobarInterval, 20, (int)(start + 0.5),
                                pointTop.y, (int)(start + pixelSize*tempN + 0.5f), pointBottom.y,
                                currentTopV, nextTopV, nextBottomV, lastBottomV, 0);


                    }

                    currentTopV = nextTopV;
                    currentBottomV = nextBottomV;
                }

                start = (float)(start + pixelSize*lonRes);
                justRightS = justRightS + tempN;
                if (justRightS > 180) {justRightS -= 360;}

            }
        }
    }

    /**
     * Marks each pressure minimum with "L" and each maximum with "H", centred on its point, using
     * the extrema lists the cube returns for the date.
     */
    private void drawPressureLabels(Canvas canvas, MapView mapView, PressureCube pressureCube, Date date) {
        if (pressureCube == null || date == null) { return; }
        if (!pressureCube.containsDataForDate(date)) { return; }

        ArrayList<LocationCoordinate2D> lows = pressureCube.minimaAtDate(date,PressureCube.PARAM_PRESSURE);
        ArrayList<LocationCoordinate2D> highs = pressureCube.maximaAtDate(date,PressureCube.PARAM_PRESSURE);
        // Anti-aliasing is turned off only at the coarsest quality.
        if (getDrawQuality() == WeatherOverlay.DRAW_QUALITY_WORST) {
            paint.setAntiAlias(false);
        } else {
            paint.setAntiAlias(true);
        }

        paint.setTextSize(24*pixelDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();

        // drawText places the baseline at y, so adding half the glyph's bound height moves the
        // letter's middle onto the point; the bounds are measured again for "H" since its height
        // may differ.
        paint.getTextBounds("L", 0, 1, bounds);

        Point pointLocation;
        for (LocationCoordinate2D location : lows) {
            pointLocation = mapView.getProjection().toPixels(new GeoPoint((int)(location.latitude*1E6),(int)(location.longitude*1E6)),null);
            canvas.drawText("L", pointLocation.x, pointLocation.y+bounds.height()/2, paint);
        }

        paint.getTextBounds("H", 0, 1, bounds);

        for (LocationCoordinate2D location : highs) {
            pointLocation = mapView.getProjection().toPixels(new GeoPoint((int)(location.latitude*1E6),(int)(location.longitude*1E6)),null);
            canvas.drawText("H", pointLocation.x, pointLocation.y+bounds.height()/2, paint);
        }


    }

    /**
     * Draws a grid of wave symbols, each from the height and direction sampled at one grid node.
     */
    private void drawWaves(Canvas canvas, MapView mapView, WaveCube waveCube, Date date) {
        //the evaluated latitude should have rows representing 35 pixels in height.
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*35*pixelDensity;
        double latRes = minimumMultipleRes(minimumRes, waveCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, waveCube.getLonRes());

        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        // Columns up to one step beyond either view edge are drawn so symbols straddling the
        // border are not cut off.
        double limitLeft = MathUtils.longitudeSubtract(leftTop.getLongitudeE6() / 1E6f, lonRes);
        double limitRight = MathUtils.longitudeAdd(rightBottom.getLongitudeE6() / 1E6f, lonRes);

        WeatherFrame weatherFrame = waveCube.getFrame(date);

        // Rows descend from the cube's top; rows more than one step above the view are skipped and
        // the loop stops at the first row more than one step below it.
        for (double y = waveCube.getTop(); y >= waveCube.getBottom(); y -= latRes) {
            if (y > leftTop.getLatitudeE6() / 1E6f + latRes) { continue; }
            if (y < rightBottom.getLatitudeE6() / 1E6f - latRes) { break; }

            int xSteps = (int)Math.ceil(waveCube.getWidth()/lonRes);

            double justRightS = waveCube.getLeft();

            // n runs to xSteps inclusive, so a row samples xSteps + 1 nodes, the last at or just
            // past the cube's right edge.
            for (int n = 0;n <= xSteps; n++){
                if (MathUtils.betweenLongitudesInclusive(justRightS, limitLeft, limitRight)) {
                    Point p1 = mapView.getProjection().toPixels(new GeoPoint((int) (y * 1E6), (int) (justRightS * 1E6)), null);

                    float waveHeight = weatherFrame.getValue(WaveCube.PARAM_HEIGHT, justRightS, y);
                    float waveDirection = weatherFrame.getValue(WaveCube.PARAM_DIRECTION, justRightS, y);

                    // A NaN direction alone still draws a circle from the height, while a NaN
                    // height draws nothing.
                    if (!Float.isNaN(waveHeight) && !Float.isNaN(waveDirection)) {
                        // The quality flag is true only when drawQuality is below
                        // DRAW_QUALITY_GOOD, which in the clamped range means 1 or 2.
                        WeatherGraphics.drawWaveArrow(canvas, 1f, p1.x, p1.y, waveHeight, waveDirection, true, (drawQuality < DRAW_QUALITY_GOOD), pixelDensity);
                    } else if (!Float.isNaN(waveHeight)) {
                        WeatherGraphics.drawWaveCircle(canvas, 1f, p1.x, p1.y, waveHeight, true, (drawQuality < DRAW_QUALITY_GOOD), pixelDensity);
                    }
                }
                justRightS = MathUtils.longitudeAdd(justRightS, lonRes);
            }
        }

    }

    /**
     * Draws feathered wind arrows on the same row and column walk as drawWaves, from the U and V
     * components combined by getVector at each node. Unlike the wave and current symbols, the
     * arrow scale is multiplied by pixelDensity.
     */
    private void drawWind(Canvas canvas, MapView mapView, WindCube windCube, Date date) {
        //the evaluated latitude should have rows representing 35 pixels in height.
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*35*pixelDensity;
        double latRes = minimumMultipleRes(minimumRes, windCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, windCube.getLonRes());

        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        WeatherFrame weatherFrame = windCube.getFrame(date);

        for (double y = windCube.getTop(); y >= windCube.getBottom(); y -= latRes) {
            if (y > leftTop.getLatitudeE6() / 1E6f + latRes) { continue; }
            if (y < rightBottom.getLatitudeE6() / 1E6f - latRes) { break; }

            int xSteps = (int)Math.ceil(windCube.getWidth()/lonRes);

            double justRightS = windCube.getLeft();


            for (int n = 0;n <= xSteps; n++){
                // The longitude window is one step wider than the view on each side, computed
                // inline here.
                if (MathUtils.betweenLongitudesInclusive(justRightS,leftTop.getLongitudeE6() / 1E6f-lonRes,rightBottom.getLongitudeE6() / 1E6f+lonRes)) {
                    Point p1 = mapView.getProjection().toPixels(new GeoPoint((int)(y*1E6), (int)(justRightS*1E6)), null);
                    Vector vector = weatherFrame.getVector(WindCube.PARAM_SPEED_U,WindCube.PARAM_SPEED_V,justRightS,y,1);

                    if (!Float.isNaN(vector.magnitude) && !Float.isNaN(vector.direction)) {
                        // The direction is turned by 180 degrees before drawing, as in
                        // drawCurrent.
                        WeatherGraphics.drawWindArrowFeathered(canvas, 1f*pixelDensity, p1.x, p1.y, vector.magnitude, vector.direction + 180, (drawQuality < DRAW_QUALITY_GOOD), pixelDensity);
                    }
                }
                justRightS = MathUtils.longitudeAdd(justRightS, lonRes);
            }
        }
    }

    /**
     * Draws current arrows from the U and V current components on the same grid walk as drawWaves;
     * both flags passed to drawCurrentArrow are fixed to true, so quality does not change them.
     */
    private void drawCurrent(Canvas canvas, MapView mapView, CurrentCube currentCube, Date date) {
        //the evaluated latitude should have rows representing 35 pixels in height.
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*35*pixelDensity;
        double latRes = minimumMultipleRes(minimumRes, currentCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, currentCube.getLonRes());

        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        // These limits use the double longitudes directly rather than the microdegree values.
        double limitLeft = MathUtils.longitudeSubtract(leftTop.getLongitude(), lonRes);
        double limitRight = MathUtils.longitudeAdd(rightBottom.getLongitude(), lonRes);

        WeatherFrame weatherFrame = currentCube.getFrame(date);

        for (double y = currentCube.getTop(); y >= currentCube.getBottom(); y -= latRes) {
            if (y > leftTop.getLatitudeE6() / 1E6f + latRes) { continue; }
            if (y < rightBottom.getLatitudeE6() / 1E6f - latRes) { break; }

            int xSteps = (int)Math.ceil(currentCube.getWidth()/lonRes);

            double justRightS = currentCube.getLeft();

            for (int n = 0;n <= xSteps; n++){
                if (MathUtils.betweenLongitudesInclusive(justRightS, limitLeft, limitRight)) {

                    Point p1 = mapView.getProjection().toPixels(new GeoPoint((int) (y * 1E6), (int) (justRightS * 1E6)), null);

                    Vector vector = weatherFrame.getVector(CurrentCube.PARAM_CURRENT_U,CurrentCube.PARAM_CURRENT_V,justRightS,y,1);

                    if (!Float.isNaN(vector.magnitude) && !Float.isNaN(vector.direction)) {
                        WeatherGraphics.drawCurrentArrow(canvas, 1f, p1.x, p1.y, vector.magnitude, vector.direction + 180, true, true, pixelDensity);
                    }
                }
                justRightS = MathUtils.longitudeAdd(justRightS, lonRes);
            }
        }

    }

    /**
     * Precipitation is the one shaded layer that passes adjustResolutionToStep, leaving out cells
     * whose four corners are all below one colour step.
     */
    private void drawPrecipitation(final Canvas canvas, final MapView mapView, final PrecipitationCube weatherCube, final Date date) {
        drawShadedWeather(canvas, mapView, weatherCube, date, PrecipitationCube.PARAM_PRECIPITATION, 4, true, WeatherGraphics.getPrecipitationColorRange(Settings.getInstance().layerTransparencyAdjustment));
    }

    /**
     * Temperature reads unit subtype 1, precipitation 4, and cloud cover, humidity and CAPE 0; the
     * subtype is handed through to getValue.
     */
    private void drawTemperature(Canvas canvas, MapView mapView, TemperatureCube airTempCube, Date date){
        drawShadedWeather(canvas, mapView, airTempCube, date, TemperatureCube.PARAM_TEMPERATURE, 1, false, WeatherGraphics.getAirTempColorRange(Settings.getInstance().layerTransparencyAdjustment));
    }

    private void drawCloudCover(final Canvas canvas, final MapView mapView, final CloudCoverCube cloudCoverCube, final Date date) {
        drawShadedWeather(canvas, mapView, cloudCoverCube, date, CloudCoverCube.PARAM_CLOUDCOVER, 0, false, WeatherGraphics.getCloudCoverColorRange(Settings.getInstance().layerTransparencyAdjustment));
    }

    private void drawRelHumidity(Canvas canvas, MapView mapView, RelHumidityCube relHumidityCube, Date date) {
        drawShadedWeather(canvas, mapView, relHumidityCube, date, RelHumidityCube.PARAM_HUMIDITY, 0, false, WeatherGraphics.getRelativeHumidityColorRange(Settings.getInstance().layerTransparencyAdjustment));
    }

    private void drawCape(final Canvas canvas, final MapView mapView, final CapeCube capeCube, final Date date) {
        drawShadedWeather(canvas, mapView, capeCube, date, CapeCube.PARAM_CAPE, 0, false, WeatherGraphics.getCapeColorRange(Settings.getInstance().layerTransparencyAdjustment));
    }

    /**
     * Fills the view with colour cells for one parameter of a cube. Cells are sampled at a step
     * fitted to the grid, valued at their four corners, and drawn as one rectangle when all
     * corners share a colour band or as four quadrants otherwise. Returns with nothing drawn when
     * the cube or date is null, the cube lacks the date, or its extent misses the view.
     */
    private void drawShadedWeather(Canvas canvas, MapView mapView, WeatherCube shadedCube, Date date, int parameter, int unitSubType, boolean adjustResolutionToStep, ColorRange colorRange) {
        if (shadedCube == null || date == null) { return; }
        if (!shadedCube.containsDataForDate(date)) { return; }

        final IGeoPoint leftTop = mapView.getProjection().fromPixels(0, 0);
        final IGeoPoint rightBottom = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

        if (!MathUtils.longitudeSpansIntersect(shadedCube.getLeft(), shadedCube.getRight(), leftTop.getLongitudeE6() / 1E6f, rightBottom.getLongitudeE6() / 1E6f)) return; //no intersection on longitude
        if (!MathUtils.longitudeSpansIntersect(shadedCube.getTop(), shadedCube.getBottom(), leftTop.getLatitudeE6() / 1E6f, rightBottom.getLatitudeE6() / 1E6f)) return; //no intersection on latitude

        // Target cell size in pixels is min(density, 2) × (3 × drawQuality + 3); e.g. density 3 at
        // quality 1 gives 2 × 6 = 12 pixels, turned into degrees by the degrees-per-pixel factor.
        double minimumRes = (float) mapView.getBoundingBox().getLongitudeSpan()/mapView.getWidth()*Math.min(pixelDensity,2)*(3*drawQuality+3);

        double latRes = minimumMultipleRes(minimumRes, shadedCube.getLatRes());
        double lonRes = minimumMultipleRes(minimumRes, shadedCube.getLonRes());

        paint.setStyle(Paint.Style.FILL);

        // step is the colour band width: corners are compared by floor(value / step), and with
        // adjustResolutionToStep it is also the skip threshold.
        float step = colorRange.getStep();

        double imageLeft, imageRight, imageTop, imageBottom;
        imageLeft = (MathUtils.betweenLongitudesInclusive(shadedCube.getLeft(), leftTop.getLongitudeE6() / 1E6f - lonRes, rightBottom.getLongitudeE6() / 1E6f) ? shadedCube.getLeft() : MathUtils.normalizeLongitude(Math.ceil((leftTop.getLongitudeE6() / 1E6f / lonRes) - 1)*lonRes));
        imageRight = (MathUtils.betweenLongitudesInclusive(shadedCube.getRight(), leftTop.getLongitudeE6() / 1E6f, rightBottom.getLongitudeE6() / 1E6f) ? shadedCube.getRight() : MathUtils.normalizeLongitude(Math.floor((rightBottom.getLongitudeE6() / 1E6f / lonRes) + 1)*lonRes));
        // The top and bottom limits take the cube edge when it lies inside the view, otherwise the
        // view edge rounded outward past a multiple of latRes; e.g. view top 45.2 with latRes 0.5
        // gives floor(91.4) × 0.5 = 45.5.
        imageTop = (shadedCube.getTop() < leftTop.getLatitudeE6() / 1E6f ? shadedCube.getTop() : Math.floor(leftTop.getLatitudeE6() / 1E6f / latRes + 1) * latRes);
        imageBottom = (shadedCube.getBottom() > rightBottom.getLatitudeE6() / 1E6f ? shadedCube.getBottom() : Math.floor(rightBottom.getLatitudeE6() / 1E6f / latRes - 1) * latRes);

        float pixelSize = WeatherOverlay.pixelsPerDegreeLongitude(mapView);

        // Columns are drawn only when their left edge lies within one step beyond either side of
        // the view.
        double virtualLeft = MathUtils.longitudeSubtract(leftTop.getLongitudeE6() / 1E6f, lonRes);
        double virtualRight = MathUtils.longitudeAdd(rightBottom.getLongitudeE6() / 1E6, lonRes);

        WeatherFrame weatherFrame = shadedCube.getFrame(date);
        double nextLeft;
        float upLeftV;
        float upRightV;
        float downLeftV;
        float downRightV;
        for (double y = imageTop; y > imageBottom; y-=latRes) {
            // The last row stops at imageBottom instead of overshooting it.
            double lowerY = (y - latRes < imageBottom ? imageBottom : y - latRes);
            int xSteps = (int)Math.ceil(shadedCube.getWidth()/lonRes);

            nextLeft = shadedCube.getLeft();
            // NEGATIVE_INFINITY marks that this row's left-edge values have not been read yet;
            // they are read at the first visible column and afterwards carried over from the
            // previous cell's right edge.
            upLeftV = Float.NEGATIVE_INFINITY;
            downLeftV = Float.NEGATIVE_INFINITY;
            for (int n = 0;n < xSteps; n++) {
                if (MathUtils.betweenLongitudesInclusive(nextLeft, virtualLeft, virtualRight)) {

                    // The last column ends on the cube's right edge.
                    double nextRight = (n == xSteps - 1 ? shadedCube.getRight() : MathUtils.longitudeAdd(nextLeft,lonRes));

                    if (upLeftV == Float.NEGATIVE_INFINITY && downLeftV == Float.NEGATIVE_INFINITY) {
                        upLeftV = weatherFrame.getValue(parameter, nextLeft, y,unitSubType);
                        downLeftV = weatherFrame.getValue(parameter, nextLeft, lowerY,unitSubType);
                    }
                    upRightV = weatherFrame.getValue(parameter, nextRight, y,unitSubType);
                    downRightV = weatherFrame.getValue(parameter, nextRight, lowerY,unitSubType);
                    // With adjustResolutionToStep the cell is skipped only when all four corners
                    // are below step; the negated comparisons mean a NaN corner never causes a
                    // skip.
                    if (!adjustResolutionToStep || !(upLeftV < step) || !(upRightV < step) || !(downLeftV < step) || !(downRightV < step)) {
                        final Point locationUpLeft = mapView.getProjection().toPixels(new GeoPoint((int) (y * 1E6), (int) (nextLeft * 1E6)), null);
                        // Latitude is clamped to -90 before projecting.
                        final Point locationDownRight = mapView.getProjection().toPixels(new GeoPoint((int) (Math.max(lowerY, -90) * 1E6), (int) (nextRight * 1E6)), null);
                        // When the right edge wraps past the antimeridian it projects left of the
                        // left edge; the cell then gets a width of one step in pixels instead.
                        if (locationDownRight.x < locationUpLeft.x) {
                            locationDownRight.x = (int)(locationUpLeft.x + pixelSize*lonRes);
                        }

                        // Corners in one colour band give a single rectangle in the top-left
                        // colour. Otherwise the cell is split once into quadrants coloured by the
                        // top-left value, the top-edge mean, the left-edge mean and the
                        // four-corner mean; e.g. top-left 0, top-right 2, bottom-right 4,
                        // bottom-left 2 give 0, 1, 1 and 2. Odd pixel remainders go to the right
                        // and bottom quadrants.
                        if (Math.floor(upLeftV / step) == Math.floor(upRightV / step)
                                && Math.floor(upLeftV / step) == Math.floor(downLeftV / step)
                                && Math.floor(upLeftV / step) == Math.floor(downRightV / step) ) {
                            paint.setColor(colorRange.colorAtValue(upLeftV));
                            canvas.drawRect(new Rect(locationUpLeft.x, locationUpLeft.y, locationDownRight.x, locationDownRight.y), paint);
                        } else {
                            float valueUR = (upLeftV + upRightV)/2;
                            float valueLD = (upLeftV + downLeftV)/2;
                            float valueCenter = (upLeftV + upRightV + downRightV + downLeftV)/4;

                            //4 subdivided rectangles
                            int xDif = (locationDownRight.x-locationUpLeft.x)/2;
                            int yDif = (locationDownRight.y-locationUpLeft.y)/2;

                            int xMod = (locationDownRight.x-locationUpLeft.x)%2;
                            int yMod = (locationDownRight.y-locationUpLeft.y)%2;

                            paint.setColor(colorRange.colorAtValue(upLeftV));
                            canvas.drawRect(new Rect(locationUpLeft.x, locationUpLeft.y, locationUpLeft.x + xDif, locationUpLeft.y + yDif), paint);

                            paint.setColor(colorRange.colorAtValue(valueUR));
                            canvas.drawRect(new Rect(locationUpLeft.x + xDif, locationUpLeft.y, locationUpLeft.x + xDif * 2 + xMod, locationUpLeft.y + yDif), paint);

                            paint.setColor(colorRange.colorAtValue(valueLD));
                            canvas.drawRect(new Rect(locationUpLeft.x, locationUpLeft.y + yDif, locationUpLeft.x + xDif, locationUpLeft.y + yDif * 2 + yMod), paint);

                            paint.setColor(colorRange.colorAtValue(valueCenter));
                            canvas.drawRect(new Rect(locationUpLeft.x + xDif, locationUpLeft.y + yDif, locationUpLeft.x + xDif * 2 + xMod, locationUpLeft.y + yDif * 2 + yMod), paint);
                        }
                    }
                    // Right-edge values become the next cell's left-edge values, so each
                    // right-edge node is read only once per row.
                    upLeftV = upRightV;
                    downLeftV = downRightV;
                }
                nextLeft = MathUtils.longitudeAdd(nextLeft, lonRes);
            }
        }
    }

    /**
     * Converts a distance in metres to a pixel radius at the given latitude by dividing the
     * equatorial pixel length by cos(latitude), so at 60° it doubles. Near ±90° the cosine
     * approaches zero and the radius grows without bound; the result is truncated to int.
     */
    public static int metersToRadius(float meters, MapView map, double latitude) {
        return (int) (map.getProjection().metersToEquatorPixels(meters) * (1/ Math.cos(Math.toRadians(latitude))));
    }

    /**
     * Measures the horizontal pixel distance between 0° and 30°E on the equator and divides by 30;
     * e.g. 600 px gives 20 pixels per degree. If that comes out negative because the pair lies
     * across the map's wrap, the pair -180° and -150° is measured instead.
     */
    public static float pixelsPerDegreeLongitude(MapView mapView){
        Point loc1 = mapView.getProjection().toPixels(geoPoint1,null);
        Point loc2 = mapView.getProjection().toPixels(geoPoint2,null);
        float pixels = (float)(loc2.x-loc1.x)/30;
        if (pixels < 0) {
            Point loc3 = mapView.getProjection().toPixels(geoPoint3,null);
            Point loc4 = mapView.getProjection().toPixels(geoPoint4,null);
            pixels = (float)(loc4.x-loc3.x)/30;
        }
        return pixels;
    }

    /**
     * Paints every enabled layer whose cube exists and has data for currentDate, in a fixed order
     * so later layers lie on top: shaded temperature, cloud cover, CAPE, humidity and
     * precipitation, then currents, waves, geopotential height, isobars, wind and finally pressure
     * labels. Returns without drawing or timing when there is no date or the manager reports no
     * weather for it.
     */
    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (currentDate == null || !weatherManager.hasWeather() || !weatherManager.hasWeather(currentDate)) return;

        long startTime = System.currentTimeMillis();
        // Recorded before drawing so getLastDrawQuality reports the quality of the pass that
        // produced the newest timing.
        lastDrawQuality = drawQuality;
        Log.d(TAG, "WeatherOverlay Draw start");
        if (Settings.getInstance().displayAirTemp && weatherManager.getAirTempCube() != null &&
                weatherManager.getAirTempCube().containsDataForDate(currentDate)) {
            drawTemperature(canvas, mapView, weatherManager.getAirTempCube(), currentDate);
        }

        if (Settings.getInstance().displayCloudCover && weatherManager.getCloudCoverCube() != null &&
                weatherManager.getCloudCoverCube().containsDataForDate(currentDate)) {
            drawCloudCover(canvas, mapView, weatherManager.getCloudCoverCube(), currentDate);
        }

        if (Settings.getInstance().displayCape && weatherManager.getCapeCube() != null &&
                weatherManager.getCapeCube().containsDataForDate(currentDate)) {
            drawCape(canvas, mapView, weatherManager.getCapeCube(), currentDate);
        }

        if (Settings.getInstance().displayRelHumidity && weatherManager.getRelHumidityCube() != null &&
                weatherManager.getRelHumidityCube().containsDataForDate(currentDate)) {
            drawRelHumidity(canvas, mapView, weatherManager.getRelHumidityCube(), currentDate);
        }

        if (Settings.getInstance().displayRain && weatherManager.getPrecipCube() != null &&
                weatherManager.getPrecipCube().containsDataForDate(currentDate)) {
            drawPrecipitation(canvas, mapView, weatherManager.getPrecipCube(), currentDate);
        }

        if (Settings.getInstance().displayCurrents && weatherManager.getCurrentCube() != null &&
                weatherManager.getCurrentCube().containsDataForDate(currentDate)) {
            drawCurrent(canvas, mapView, weatherManager.getCurrentCube(), currentDate);
        }

        if (Settings.getInstance().displayWaves && weatherManager.getWaveCube() != null &&
                weatherManager.getWaveCube().containsDataForDate(currentDate)) {
            drawWaves(canvas, mapView, weatherManager.getWaveCube(), currentDate);
        }

        if (Settings.getInstance().displayGeopotentialHeight && weatherManager.getGeopotentialHeightCube() != null &&
                weatherManager.getGeopotentialHeightCube().containsDataForDate(currentDate)) {
            drawGeopotentialHeight(canvas, mapView, weatherManager.getGeopotentialHeightCube(), currentDate);
        }

        if (Settings.getInstance().displayPressure && weatherManager.getPressCube() != null &&
                weatherManager.getPressCube().containsDataForDate(currentDate)) {
            drawPressure(canvas, mapView, weatherManager.getPressCube(), currentDate);
        }

        if (Settings.getInstance().displayWind && weatherManager.getWindCube() != null &&
                weatherManager.getWindCube().containsDataForDate(currentDate)) {
            drawWind(canvas, mapView, weatherManager.getWindCube(), currentDate);
        }

        if (Settings.getInstance().displayPressure && Settings.getInstance().showPressureSymbols && weatherManager.getPressCube() != null &&
                weatherManager.getPressCube().containsDataForDate(currentDate)) {
            drawPressureLabels(canvas, mapView, weatherManager.getPressCube(), currentDate);
        }

        // The older durations shift down one slot before the new one is stored, so only three are
        // kept.
        thirdLastDrawTime = secondLastDrawTime;
        secondLastDrawTime = lastDrawTime;
        lastDrawTime = System.currentTimeMillis() - startTime;

        totalDrawTime += lastDrawTime;
        totalDrawCount++;
        Log.d(TAG, "WeatherOverlay Draw Time: " + (System.currentTimeMillis() - startTime) + " WeatherOverlay Draw Average: " + (totalDrawTime / totalDrawCount));
        Log.d(TAG, "WeatherOverlay Last Draw Average: " + getLastDrawAverageTime());

        hasDrawn = true;
    }

    /**
     * Averages the filled slots among the last three draw times; e.g. 120 and 90 with one slot
     * still -1 gives 210 / 2 = 105 ms.
     */
    public long getLastDrawAverageTime() {
        //unset draw times are -1 and are left out of the average
        long total = (lastDrawTime == -1 ? 0 : lastDrawTime) + (secondLastDrawTime == -1 ? 0 : secondLastDrawTime) + (thirdLastDrawTime == -1 ? 0 : thirdLastDrawTime);
        return total/((lastDrawTime == -1 ? 0 : 1) + (secondLastDrawTime == -1 ? 0 : 1) + (thirdLastDrawTime == -1 ? 0 : 1));
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public int getDrawQuality() {
        return drawQuality;
    }

    /**
     * Before the first draw lastDrawQuality is 0, so the current setting is returned instead.
     */
    public int getLastDrawQuality() {
        if (lastDrawQuality == 0) {
            return drawQuality;
        } else {
            return lastDrawQuality;
        }
    }

    public long getLastDrawTime() {
        return lastDrawTime;
    }

    public WeatherManager getWeatherManager() {
        return weatherManager;
    }

    public boolean hasDrawn() {
        return hasDrawn;
    }

    /**
     * A new date takes effect on the next draw; null makes draw return without painting.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Clamps to DRAW_QUALITY_BEST..DRAW_QUALITY_WORST; e.g. 12 becomes 10 and 0 becomes 1. The
     * value takes effect on the next draw.
     */
    public void setDrawQuality(int drawQuality) {
        if (drawQuality > DRAW_QUALITY_WORST) {
            this.drawQuality = DRAW_QUALITY_WORST;
        } else if (drawQuality < DRAW_QUALITY_BEST) {
            this.drawQuality = DRAW_QUALITY_BEST;
        } else {
            this.drawQuality = drawQuality;
        }
    }

    /**
     * Layers read their cubes from the new manager on the next draw.
     */
    public void setWeatherManager(WeatherManager weatherManager) {
        this.weatherManager = weatherManager;
    }
}
