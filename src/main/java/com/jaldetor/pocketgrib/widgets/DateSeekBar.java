/*
 * Seek bar that decorates its own track. It paints a black strip along the top, then lets the
 * stock seek bar draw over it. It then adds a frame inset by the thumb offset, split into ten
 * equal divisions by vertical lines.
 */
package com.jaldetor.pocketgrib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DateSeekBar extends SeekBar {
    public DateSeekBar(Context context) {
        super(context);
    }

    public DateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Rect outside = new Rect();
        outside.set(0, 2, getWidth(), 4);
        canvas.drawRect(outside, paint);

        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new Rect(getThumbOffset(), 3, getWidth() - getThumbOffset(), getHeight() - 3), paint);

        System.out.println("getThumbOffset:" + getThumbOffset());

        // The strict test stops short of the right boundary: width 220 and offset 10 give lines at
        // 10, 30 … 190 but not 210.
        for (float i = getThumbOffset(); i < getWidth() - getThumbOffset(); i += (getWidth() - getThumbOffset() * 2) / 10f) {
            canvas.drawLine(i, 0, i, getHeight(), paint);
        }

        paint.setColor(Color.rgb(255, 0, 0));
        float betweenLine = (getWidth() - getThumbOffset() * 2) / 10f;
        // The integer index reaches all eleven points, so 210 also gets a red line, drawn over the
        // black ones.
        for (int i = 0; i < 11; i++) {
            float finalX = betweenLine * i + getThumbOffset();
            canvas.drawLine(finalX, 0, finalX, getHeight(), paint);
        }
    }
}
