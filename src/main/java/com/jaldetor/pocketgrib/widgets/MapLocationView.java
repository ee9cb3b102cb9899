/*
 * Shows where a coordinate region lies on a world map. Each draw widens the region into a 2:1
 * viewport and crops that window from a shared bitmap indexed at two pixels per degree, using two
 * crops when the window crosses ±180°. The crop fills the view, and the original region is stroked
 * in red on top. With no region set, the whole globe is used, and setRegion triggers a redraw.
 */
package com.jaldetor.pocketgrib.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateSpan;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;

public class MapLocationView extends View {
    @SuppressWarnings("unused")
    private static final String TAG = "MapLocationView";

    protected Paint paint = new Paint();
    private CoordinateRegion region;

    protected float pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;


    /**
     * Decoded once and shared by every instance; the source rectangles below treat it as 720 by
     * 360 pixels.
     */
    private static Bitmap bitmap;

    public CoordinateRegion getRegion() {
        return region;
    }

    public void setRegion(CoordinateRegion region) {
        this.region = region;
        this.invalidate();
    }

    public MapLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapLocationView(Context context) {
        super(context);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (region == null) {
            this.region = new CoordinateRegion(
                    new LocationCoordinate2D(-180.0, 90.0), new LocationCoordinate2D(180.0, -90.0));
        }

        paint.setAntiAlias(true);
        paint.setStrokeWidth(pixelDensity);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);

        CoordinateSpan uSpan;
        // Keeps the relatively wider axis, scales it by 1.3, clamps it and derives the other axis
        // at 2:1. A 20°×10° region has ratio 2, so latitude 13 clamps to 30 and the viewport
        // becomes 60°×30°; a 100°×20° region gives 130°×65°.
        if ((region.span.longitudeDelta / region.span.latitudeDelta) > 2) {
            double newSpan = MathUtils.clamp(region.span.longitudeDelta * 1.3, 30, 360);
            uSpan = new CoordinateSpan(newSpan, newSpan / 2);
        } else {
            double newSpan = MathUtils.clamp(region.span.latitudeDelta * 1.3, 30, 180);
            uSpan = new CoordinateSpan(newSpan * 2, newSpan);
        }
        // The centre latitude is pulled in by half the viewport height so the window stays within
        // ±90; with a 30° window the centre lies in [-75, 75].
        CoordinateRegion uRegion = new CoordinateRegion(
                new LocationCoordinate2D(
                        region.center.longitude,
                        MathUtils.clamp(region.center.latitude,
                                -90 + (uSpan.latitudeDelta / 2),
                                90 - (uSpan.latitudeDelta / 2))), uSpan);


        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off density scaling keeps bitmap pixels matching the two-per-degree
            // arithmetic.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.earth_map, options);
        }
        int maxWidth = 720;
        int maxHeight = 360;


        // If the second longitude is not east of the first, the window wraps across ±180°. It is
        // then cut into one piece ending at the bitmap's right edge and one starting at its left.
        if (uRegion.getLongitude2() <= uRegion.getLongitude1()) {

            // x = 360 + 2·longitude and y = 180 − 2·latitude map degrees to bitmap pixels, so
            // longitude -30 and latitude 15 land at (300, 150).
            Rect rect1 = new Rect((int) (360 + 2 * uRegion.getLongitude1()),
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude1()),
                    maxWidth,
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude2()));

            Rect rect2 = new Rect(0,
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude1()),
                    (int) (360 + 2 * uRegion.getLongitude2()),
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude2()));

            // Splits the view width in proportion to the two source widths; lon1 170 and lon2 -150
            // give widths 20 and 60, so the left piece gets a quarter.
            int leftWidth = getWidth() * rect1.width() / (rect1.width() + rect2.width());
            Rect scaledRect1 = new Rect(0, 0, leftWidth, getHeight());
            Rect scaledRect2 = new Rect(leftWidth, 0, getWidth(), getHeight());

            canvas.drawBitmap(bitmap, rect1, scaledRect1, paint);
            canvas.drawBitmap(bitmap, rect2, scaledRect2, paint);

        } else {

            Rect rect1 = new Rect((int) (360 + 2 * uRegion.getLongitude1()),
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude1()),
                    (int) (360 + 2 * uRegion.getLongitude2()),
                    (int) (maxHeight / 2 - 2 * uRegion.getLatitude2()));
            Rect scaledRect1 = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, rect1, scaledRect1, paint);

        }

        float pixelsPerGrad1 = (float) (getWidth() / uRegion.span.longitudeDelta);
        float pixelsPerGrad2 = (float) (getHeight() / uRegion.span.latitudeDelta);

        RectF rect = new RectF();
        // The red box is offset from the viewport's corner by the MathUtils degree deltas times
        // pixels per degree on each axis. Its size comes from the unexpanded region span.
        rect.left = (float) (MathUtils.longitudeDelta(uRegion.getLongitude1(), region.getLongitude1()) * pixelsPerGrad1);
        rect.top = (float) (MathUtils.latitudeDelta(uRegion.getLatitude1(), region.getLatitude1()) * pixelsPerGrad2);
        rect.right = rect.left + (float) region.span.longitudeDelta * pixelsPerGrad1;
        rect.bottom = rect.top + (float) region.span.latitudeDelta * pixelsPerGrad2;
        canvas.drawRect(rect, paint);
    }
}
