/*
 * Map overlay whose draw does nothing, so adding it only places an empty layer on the map.
 */
package com.jaldetor.pocketgrib.overlays;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TouchListeningOverlay extends Overlay {

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        return;
    }
}
