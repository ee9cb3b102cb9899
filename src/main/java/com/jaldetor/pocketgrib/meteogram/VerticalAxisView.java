/*
 * Draws one vertical value axis for a WeatherGraphView, either its primary or its secondary axis.
 * At draw time it reads that graph's range, tick size, colour and units label straight from the
 * graph's fields, so the graph's axis-property methods must run before this view draws. A view
 * built from layout XML also needs setGraphView before its first draw. The axis runs from the top
 * of the view to 8 dp above its bottom, with values growing upward. Tick marks, value labels and
 * the units label are all placed from the same minimum, maximum and scale.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;

public class VerticalAxisView extends View {
	/**
	 * Converts dp to pixels. Every offset in draw is written in dp and multiplied by this value.
	 */
	protected float pixelDensity;
	protected Paint paint = new Paint();

	private WeatherGraphView graphView;
	/**
	 * Chooses which of the graph's two value sets this view shows, and also its layout. The
	 * primary axis line sits at 30 dp with ticks pointing right. The secondary axis line sits at 5
	 * dp with ticks pointing left.
	 */
	private boolean isPrimaryAxis = true;
	
	
	@Override
	public void draw(Canvas canvas) {
		// A secondary axis is drawn only when the graph reports secondary data; otherwise this
		// view stays blank. super.draw is not called, so the View's own background is not painted
		// either.
		if (isPrimaryAxis || graphView.hasSecondaryData()) {
			float tickSize;
			float minValue;
			float maxValue;
			int color;
			String unitsLabel;
			
			if (isPrimaryAxis) {
				tickSize = graphView.primaryTickSize;
				minValue = graphView.primaryMinValue;
				maxValue = graphView.primaryMaxValue;
				color = graphView.primaryColor;
				unitsLabel = graphView.primaryUnitsLabel;
			}
			else {
				tickSize = graphView.secondaryTickSize;
				minValue = graphView.secondaryMinValue;
				maxValue = graphView.secondaryMaxValue;
				color = graphView.secondaryColor;
				unitsLabel = graphView.secondaryUnitsLabel;
			}
			
			String label = graphView.getLabel();
			
	        // Axis length in pixels, leaving 8 dp free at the bottom. Every tick and label
	        // position below is measured against this height, not the view's full height.
	        float height = getHeight() - (8.0f * pixelDensity);

	        paint.setAntiAlias(true);
	        paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f * pixelDensity);
	        
            float offset = isPrimaryAxis ? 30.0f : 5.0f;
            
            // Draw axis line
	        canvas.drawLine(offset * pixelDensity, 0, offset * pixelDensity, height, paint);
	       
	        // Draw tick marks
	        float tickMark = minValue;
	        // Pixels per value unit. For example, min 0, max 3.5 and height 700 px give 200 px per
	        // unit, so value 1 lands at y 700 − 200 = 500.
	        float scale = height / (maxValue - minValue);
	        // Ticks start at the minimum and stop before the maximum, so the top value gets no
	        // tick. Min 0, max 3.5 and tick 0.5 give seven ticks, at 0 through 3.0.
	        while (tickMark < maxValue) {
	        	float y = height - ((tickMark - minValue) * scale);
	        	if (isPrimaryAxis) {
	        		canvas.drawLine(30.0f * pixelDensity, y, 35.0f * pixelDensity, y, paint);	            
	        	}
	            else {
	            	canvas.drawLine(0.0f * pixelDensity, y, 5.0f * pixelDensity, y, paint);
	            }
	        	tickMark = tickMark + tickSize;
	        }
	        
	        // The default-locale formatter makes the decimal separator follow the device locale.
	        NumberFormat nf = NumberFormat.getInstance();
	        nf.setMaximumFractionDigits(3);

	        paint.setColor(Color.BLACK);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setTextSize(8 * pixelDensity);
	        paint.setTextAlign(Paint.Align.CENTER);

	        //----------------
	        // Draw tick text
	        //----------------
	        for (float value = minValue; value < maxValue - 0.000001; value = value + tickSize) {
	        	// Rounding to seven decimals strips float drift from the repeated additions before
	        	// the formatter trims to three fraction digits. For the same reason, the loop
	        	// bound of max − 0.000001 keeps a value that has drifted to just under the maximum
	        	// from getting a label.
	        	double roundedValue = Math.round((double) value * 10000000);
	        	roundedValue = roundedValue / 10000000;
	        	String valString = nf.format(roundedValue);
	        	
	        	Rect bounds = new Rect();
				paint.getTextBounds(valString, 0, valString.length(), bounds);
				// The label's baseline sits half the text height below its tick, then is lifted by
				// this padding. The lowest label gets 4 dp instead of 2 so it clears the bottom
				// end of the axis.
				float padding = (value == minValue) ? 4.0f * pixelDensity : 2.0f * pixelDensity;	        	

				if (isPrimaryAxis) {	        	
					canvas.drawText(valString, 15.0f * pixelDensity, height - (((value - minValue) * scale) - bounds.height() / 2 + padding), paint);
				}
				else {
					canvas.drawText(valString, 20.0f * pixelDensity, height - (((value - minValue) * scale) - bounds.height() / 2 + padding), paint);
				}
	        }
		
	        //-----------------
	        // Draw axis label
	        //-----------------
	        paint.setStyle(Paint.Style.FILL);
	        paint.setTextAlign(Paint.Align.CENTER);
	        paint.setTextSize(8 * pixelDensity);
	        
	        Rect bounds = new Rect();
			paint.getTextBounds(unitsLabel, 0, unitsLabel.length(), bounds);

			//-------------------------------------
	        // Draw the units label next to its axis
	        //-------------------------------------
			float xOffset = isPrimaryAxis ? 15.0f : 20.0f;
			// A baseline at the text's own height puts the top of the units label on the view's
			// top edge.
			canvas.drawText(unitsLabel, xOffset * pixelDensity, bounds.height() ,paint);
		}
    }
	
	public VerticalAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	public VerticalAxisView(WeatherGraphView graphView_, boolean isPrimaryAxis_, Context context) {
		super(context);

		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;

        graphView = graphView_; 
        isPrimaryAxis = isPrimaryAxis_;
	}
	
	public WeatherGraphView getGraphView() {
		return graphView;
	}

	public boolean isPrimaryAxis() {
		return isPrimaryAxis;
	}

	/**
	 * Runs View's default handling but returns false, marking the event as not consumed. Android
	 * then sends the rest of that gesture elsewhere instead of to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return false;
	}
	
	public void setGraphView(WeatherGraphView graphView) {
		this.graphView = graphView;
	}

	public void setPrimaryAxis(boolean isPrimaryAxis) {
		this.isPrimaryAxis = isPrimaryAxis;
	}
}
