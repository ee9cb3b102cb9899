/*
 * Osmdroid overlay that draws a latitude/longitude grid with degree labels over the map, drawing
 * nothing until setVisible(true). Each draw picks a grid step from the zoom level and reads the
 * view's geographic corners. It then draws the parallels from 80° to -80° and the meridians from
 * -180° to 180° that fall in view, each spanning the view from edge to edge.
 */
package com.jaldetor.pocketgrib.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GridOverlay extends Overlay {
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
        // Zoom is divided by pixel density before a step is chosen, so zoom 8 on a density-2
        // screen counts as 4 and gets a 10° grid.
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


        // The top-left corner gives the north and west edges, the bottom-right the south and east
        // edges.
        IGeoPoint topleft = mapView.getProjection().fromPixels(0, 0);
        IGeoPoint bottomright = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());


        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0.5f * pixelDensity);



        // Draw Parallel Lines
        for (float latitude = 80; latitude >= -80; latitude -= gridIncrement) {

            // The one-step margin on each side lets a parallel just beyond an edge through: for a
            // view from 41.5° down to 35.2° with a 5° step, 45°, 40° and 35° pass but 30° does
            // not.
            if (latitude <= topleft.getLatitudeE6() / 1E6F + gridIncrement &&
                latitude >= bottomright.getLatitudeE6() / 1E6F - gridIncrement) {

                Point start = mapView.getProjection().toPixels(new GeoPoint((int) (1E6F * latitude), topleft.getLongitudeE6()), null);
                Point stop = mapView.getProjection().toPixels(new GeoPoint((int) (1E6F * latitude), bottomright.getLongitudeE6()), null);

                canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);

                // The sign is dropped, so north and south latitudes, and below east and west
                // longitudes, share the same label text.
                String label = Math.round(Math.abs(latitude)) + "°";
                canvas.drawText(label, 5 * pixelDensity, start.y - 2 * pixelDensity, paint);

            }
        }



        // Draw Meridians
        for (float longitude = -180; longitude <= 180; longitude += gridIncrement) {

            // The second and third clauses cover views whose left longitude value is larger than
            // the right one.
            if ((longitude >= topleft.getLongitudeE6() / 1E6F && longitude <= bottomright.getLongitudeE6() / 1E6F) ||
                    (topleft.getLongitudeE6() > bottomright.getLongitudeE6() && longitude >= topleft.getLongitudeE6() / 1E6F) ||
                    (topleft.getLongitudeE6() > bottomright.getLongitudeE6() && longitude <= bottomright.getLongitudeE6() / 1E6F)) {

                Point start = mapView.getProjection().toPixels(new GeoPoint(topleft.getLatitudeE6(), (int) (1E6F * longitude)), null);
                Point stop = mapView.getProjection().toPixels(new GeoPoint(bottomright.getLatitudeE6(), (int) (1E6F * longitude)), null);

                canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);


                String label = Math.round(Math.abs(longitude)) + "°";
                // Meridian labels sit 42 dp above the bottom edge, just right of their line.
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
