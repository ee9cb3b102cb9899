/*
 * Crosshair marker: a circle of radius a quarter of the width around the centre, with four arms
 * along the axes. The shapes are painted first in thick white with a white glow, then traced in
 * thin black over the same shapes, giving a dark reticle with a light halo.
 */
package com.jaldetor.pocketgrib.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PointerView extends View {
    protected Paint paint = new Paint();

    // constructor for plain old instantiation
    @SuppressLint("NewApi")
    public PointerView(Context context) {
        super(context);

        // The software layer lets the paint's shadow layer render on the circle and lines.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @SuppressLint("NewApi")
    public PointerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float pixelDensity;
        // In the layout editor, density is taken as 1 and no glow is set.
        if (isInEditMode()) {
            pixelDensity = 1;
        } else {
            pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;

            paint.setShadowLayer(2.5f * pixelDensity, 0, 0, Color.WHITE);
        }

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.75f * pixelDensity);

        float r = getWidth() / 4f;

        // With the origin moved to the centre, each arm runs from one eighth to three eighths of
        // the width out from it; the vertical arms also use the width.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(0, 0, r, paint);
        canvas.drawLine(getWidth() / 8f, 0, getWidth() * 3f / 8f, 0, paint);
        canvas.drawLine(-getWidth() / 8f, 0, -getWidth() * 3f / 8f, 0, paint);
        canvas.drawLine(0, getWidth() / 8f, 0, getWidth() * 3f / 8f, paint);
        canvas.drawLine(0, -getWidth() / 8f, 0, -getWidth() * 3f / 8f, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f * pixelDensity);

        // The shared paint would otherwise keep its shadow; clearing it keeps the black pass
        // crisp, and the next draw sets it again.
        paint.clearShadowLayer();

        canvas.drawCircle(0, 0, r, paint);
        canvas.drawLine(getWidth() / 8f, 0, getWidth() * 3f / 8f, 0, paint);
        canvas.drawLine(-getWidth() / 8f, 0, -getWidth() * 3f / 8f, 0, paint);
        canvas.drawLine(0, getWidth() / 8f, 0, getWidth() * 3f / 8f, paint);
        canvas.drawLine(0, -getWidth() / 8f, 0, -getWidth() * 3f / 8f, paint);
    }
}
