package com.jaldetor.pocketgrib.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.b_2;

/**
 * Draws latitude and longitude lines with degree labels, and only while visible.
 */
public class GridOverlay extends b_2 {
    private static final String TAG = "GridOverlay";
    protected Paint paint = new Paint();
    protected float pixelDensity;
    private boolean visible = false;

    public GridOverlay(Context applicationContext, float pixelDensity) {
        super(applicationContext);
        this.pixelDensity = pixelDensity;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !visible) {
            return;
        }
        // Zoom is divided by pixel density before picking the spacing, so zoom 8 on a density-2
        // screen counts as 4 and gets 10° lines.
        float zoomLevel = mapView.getZoomLevel() / pixelDensity;

        // Grid spacing in degrees for the current zoom level
        float gridIncrement;
        if (zoomLevel <= 3) {
            gridIncrement = 20;
        } else if (zoomLevel <= 4) {
            gridIncrement = 10;
        } else if (zoomLevel <= 5) {
            gridIncrement = 5;
        } else if (zoomLevel <= 6) {
            gridIncrement = 2;
        } else {
            gridIncrement = 1;
        }


        t3.a_2 topleft = mapView.getProjection_2().f(0, 0);
        t3.a_2 bottomright = mapView.getProjection_2().f(mapView.getWidth(), mapView.getHeight());


        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0.5f * pixelDensity);



        // Draw Parallel Lines
        for (float latitude = 80; latitude >= -80; latitude -= gridIncrement) {

            // Parallels run from 80 to -80. A line up to one increment beyond either edge is still
            // drawn, so lines just off screen are not lost.
            if (latitude <= topleft.e() / 1E6F + gridIncrement &&
                latitude >= bottomright.e() / 1E6F - gridIncrement) {

                Point start = mapView.getProjection_2().L(new GeoPoint((int) (1E6F * latitude), topleft.d()), null);
                Point stop = mapView.getProjection_2().L(new GeoPoint((int) (1E6F * latitude), bottomright.d()), null);

                canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);

                String label = Math.round(Math.abs(latitude)) + "°";
                // Labels show absolute degrees only, so 20° north and 20° south read the same.
                canvas.drawText(label, 5 * pixelDensity, start.y - 2 * pixelDensity, paint);

            }
        }



        // Draw Meridians
        for (float longitude = -180; longitude <= 180; longitude += gridIncrement) {

            // The second clause covers views whose left longitude value is larger than the right
            // one.
            if ((longitude >= topleft.d() / 1E6F && longitude <= bottomright.d() / 1E6F) ||
                    (topleft.d() > bottomright.d() && longitude >= topleft.d() / 1E6F) ||
                    (longitude <= bottomright.d() / 1E6F)) {

                Point start = mapView.getProjection_2().L(new GeoPoint(topleft.e(), (int) (1E6F * longitude)), null);
                Point stop = mapView.getProjection_2().L(new GeoPoint(bottomright.e(), (int) (1E6F * longitude)), null);

                canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);


                String label = Math.round(Math.abs(longitude)) + "°";
                // Meridian labels sit 42 density-scaled pixels above the bottom edge.
                canvas.drawText(label, start.x + 2  * pixelDensity, mapView.getHeight() - 2 * pixelDensity - 40 * pixelDensity, paint);

            }
        }
    }



    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
