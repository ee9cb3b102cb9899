package com.jaldetor.pocketgrib.overlays;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.b_2;

/**
 * Overlay whose draw does nothing, for every argument.
 */
public class TouchListeningOverlay extends b_2 {

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean b) {
        return;
    }
}
