/*
 * Base view for weather legends that holds the unit codes and parameter title shared by the
 * subclasses, plus the Paint and screen density they draw with. Its onDraw writes the parameter
 * rotated to read bottom-to-top along the left edge. Subclasses call it first and then reset the
 * paint properties they use.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LegendView extends View {
    /**
     * Unit code the legend values are stored in. Subclasses convert labels only when unit differs
     * from it.
     */
    protected int baseUnit;
    protected int baseUnitType;
    protected String parameter;
    protected int unit;

    /**
     * Shared with subclasses and reused across draws, so every onDraw sets each paint property it
     * relies on instead of trusting earlier state.
     */
    protected Paint paint = new Paint();
    private Rect size = new Rect();
    /**
     * Field initializers run after View's constructor has stored the context, so getContext is
     * usable here. Sizes given in dp are multiplied by this to get pixels.
     */
    protected float pixelDensity = this.getContext().getApplicationContext().getResources().getDisplayMetrics().density;

    public LegendView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setTextSize(pixelDensity * 12);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // parameter must be set before the first draw. Its measured height positions the rotated
        // text.
        paint.getTextBounds(parameter, 0, parameter.length(), size);

        canvas.save();

        // todo: This should really be some geometry that works out where the text is in relation to rotation point
        float rotationX = (pixelDensity * 2) + size.height();
        float rotationY = getHeight() - (pixelDensity * 5);

        // Rotating -90 degrees about the text's start point turns the baseline upward from 5 dp
        // above the bottom. Offsetting the pivot by the text height keeps the glyphs, which now
        // extend to the left, about 2 dp from the left edge.
        canvas.rotate(-90, rotationX, rotationY);
        canvas.drawText(parameter, (pixelDensity * 2) + size.height(), getHeight() - (pixelDensity * 5), paint);
        // Undoes the rotation so subclasses draw in normal orientation.
        canvas.restore();
    }

    public LegendView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LegendView(Context context) {
        super(context);
    }

    public int getBaseUnit() {
        return baseUnit;
    }

    public int getBaseUnitType() {
        return baseUnitType;
    }

    public String getParameter() {
        return parameter;
    }

    public int getUnit() {
        return unit;
    }

    public void setBaseUnit(int baseUnit) {
        this.baseUnit = baseUnit;
    }

    public void setBaseUnitType(int baseUnitType) {
        this.baseUnitType = baseUnitType;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
