/*
 * Base view for a meteogram that plots cube values at one location against time, with a primary
 * and a secondary value range that each span the full view height. Subclasses fill the range
 * fields in setPrimaryAxisProperties and setSecondaryAxisProperties, and override drawPlotCanvas
 * to add lines with drawLineGraph or drawLineDirectionGraph. VerticalAxisView reads the same
 * fields to draw matching axes. onDraw runs drawCanvas, which flips the canvas so y grows upward
 * and draws the background and grids. It then calls drawPlotCanvas and finally adds the
 * current-time line, the border and the label. The weather manager, location, time scale and axis
 * ranges must all be set before the first draw.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class WeatherGraphView extends View {
	private static final String TAG = "WeatherGraphView";
	protected float pixelDensity;
	protected Paint paint = new Paint();
	Rect bounds;
	WeatherManager weatherManager;
	/**
	 * Read by the secondary VerticalAxisView to decide whether to draw at all.
	 */
	protected boolean hasSecondaryData;
	String label = "";
	/**
	 * The single point at which every cube value and vector is sampled.
	 */
	LocationCoordinate2D location;
	VerticalAxisView primaryAxisView;
	protected int primaryColor;
	protected String primaryUnitsLabel = "";
	protected float primaryMinValue;
	protected float primaryMaxValue;
	protected float primaryTickSize;
	VerticalAxisView secondaryAxisView;
	protected int secondaryColor;
	protected String secondaryUnitsLabel = "";
	protected float secondaryMinValue;
	protected float secondaryMaxValue;
	protected float secondaryTickSize;
	/**
	 * Density-independent pixels per second of forecast time. Every x is seconds since the first
	 * weather time × timeScale × pixelDensity.
	 */
	float timeScale;

	void drawCanvas(Canvas canvas) {
		float canvasHeight = getHeight();
		
        // Invert the canvas vertically
        canvas.translate(0, canvasHeight);
        // After the translate and scale, y = 0 is the bottom edge and positive y goes up, so a
        // value's offset above the minimum can be used directly as y. The flip is undone before
        // the label text is drawn so the text is not mirrored.
        canvas.scale(1,-1);

	    // paint is shared across draws and drawLineGraph leaves a shadow on it, so the shadow is
	    // cleared before the grid is drawn.
	    paint.clearShadowLayer();
	    
        paint.setColor(getResources().getColor(R.color.light_gray));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(0,0, getWidth(), getHeight(), paint);
        paint.setStrokeWidth(0.5f);

        // Draw vertical axis lines
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        Date firstWeatherDate = weatherManager.getFirstWeatherDatetime();
        Date lastWeatherDate = weatherManager.getLastWeatherDatetime();
        // Vertical grid lines fall every three hours, with x counted in dp from the first weather
        // time. For example, timeScale 0.001 gives 10800 × 0.001 = 10.8 dp between lines, and the
        // loop stops before the last weather time.
        float timeSeconds = 3 * 60 * 60;
        for (float x = 0; x < ((lastWeatherDate.getTime() - firstWeatherDate.getTime()) / 1000.0f) * timeScale; x += timeSeconds * timeScale) {
        	canvas.drawLine(x * pixelDensity, 0, x * pixelDensity, canvasHeight, paint);
        }


        // One horizontal line per primary tick, counted up from the bottom. Height 700 px, range 0
        // to 3.5 and tick 0.5 give 200 px per unit, so a line every 100 px at 0, 100 … 600. The
        // secondary range gets no grid lines of its own.
        float primaryScale = canvasHeight / (primaryMaxValue - primaryMinValue);

        // Draw horizontal axis lines
        for (float y = 0; y < canvasHeight; y += (primaryTickSize * primaryScale)) {
        	canvas.drawLine(0, y, getWidth(), y, paint);
        }

        // Midnight lines
        paint.setColor(Color.DKGRAY);
        Calendar calendar;
        // Day boundaries follow UTC or the device time zone according to Settings.displayUTCTime,
        // matching the clock the app displays.
        if (Settings.getInstance().displayUTCTime) {
        	calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        else {
        	calendar = Calendar.getInstance();
        }
        calendar.setTime(firstWeatherDate);
        // Zeroing hour, minute and second gives the midnight at or before the first weather time.
        // The first line can therefore sit at a negative x, off the left edge.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date localMidnight = calendar.getTime();
        while (localMidnight.getTime() < weatherManager.getLastWeatherDatetime().getTime()) {
        	// Integer division by 1000 truncates to whole seconds before scaling.
        	float x = ((localMidnight.getTime() - firstWeatherDate.getTime()) / 1000) * timeScale * pixelDensity;
        	canvas.drawLine(x, 0, x, getHeight(), paint);
        	// Adding one to DAY_OF_YEAR carries into the year and keeps the wall-clock midnight
        	// across daylight-saving changes, so the step is not a fixed 24 hours.
        	calendar.add(Calendar.DAY_OF_YEAR, 1);
        	localMidnight = calendar.getTime();
        }
        
        //--------------
        // Draw the cube
        //--------------
		canvas.save();			
		// The canvas is still flipped here. save and restore keep any transform the subclass
		// applies from shifting the overlay drawn afterwards.
		drawPlotCanvas(canvas);
		canvas.restore();	
        
        // The line graphs leave a shadow on the shared paint; clearing it keeps the now line and
        // border unshadowed.
        paint.clearShadowLayer();

        // Draw current time line
        paint.setStrokeWidth(0.5f);
        paint.setColor(Color.RED);
        Date now = new Date();
        // Uses the same time-to-x mapping as the grid. If now falls before the first or after the
        // last weather time, the line lies outside the view.
        float nowOffset = ((now.getTime() - firstWeatherDate.getTime()) / 1000.0f) * timeScale * pixelDensity;
        canvas.drawLine(nowOffset , 0, nowOffset, canvasHeight, paint);
        
        // Draw a "penned" border
		paint.setStrokeWidth(1.0f * pixelDensity);
        paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawRect(0,0, getWidth(), getHeight(), paint);
		
		// Undoes the flip in reverse order so the label reads upright, with y measured from the
		// top.
		canvas.scale(1, -1);
        canvas.translate(0, -canvasHeight);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12 * pixelDensity);
        // The label is drawn in the black left on the paint by the border step, with its baseline
        // 16 dp from the top.
        canvas.drawText(label, 5.0f * pixelDensity, 16.0f * pixelDensity, paint);
	}
	
	/**
	 * Plots a vector parameter given by two component indexes. The magnitude is drawn as a line
	 * against the primary range in the primary colour, and direction arrows sit a quarter of the
	 * height above the bottom. reverseDirection adds 180 to each direction before the arrow
	 * rotation of 180 − direction is formed.
	 */
	void drawLineDirectionGraph(Canvas canvas, WeatherCube cube, int xParameterIndex, int yParameterIndex, int unitSubType, boolean reverseDirection) {
		if (cube != null) {
			float canvasHeight = getHeight();
		
			paint.setStrokeWidth(2.0f);
			paint.setColor(primaryColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);		
			paint.setShadowLayer(3.0f * pixelDensity, 2.0f * pixelDensity, 2.0f * pixelDensity, 0x80000000);
			
			float scale = (canvasHeight) / (primaryMaxValue - primaryMinValue);
			
			Date firstDate = weatherManager.getFirstWeatherDatetime();
			Path path = new Path();
			// The path starts at the first frame with a valid magnitude. NaN frames are skipped,
			// and the line joins straight across them.
			boolean firstFrame = true;
			// ===========================
			// Primary value, track trace
			// ===========================
			for (Date frameDate : cube.getFrameDates()) {
				float value = cube.getVector(frameDate, xParameterIndex, yParameterIndex, location.longitude, location.latitude, unitSubType).magnitude;
				
				if (!Float.isNaN(value)) {
					if (firstFrame) {
						path.moveTo(((frameDate.getTime() - firstDate.getTime()) / 1000) * timeScale * pixelDensity, (value - primaryMinValue) * scale);
						firstFrame = false;
					} else {
						path.lineTo(((frameDate.getTime() - firstDate.getTime()) / 1000) * timeScale * pixelDensity, (value - primaryMinValue) * scale);
					}
				}
			}
			canvas.drawPath(path, paint);
			
			// ========================
			// Value Arrows
			// ========================
			for (Date frameDate : cube.getFrameDates()) {
				float directionValue = cube.getVector(frameDate, xParameterIndex, yParameterIndex, location.longitude, location.latitude, unitSubType).direction;
				
				if (!Float.isNaN(directionValue)) {
					WeatherGraphics.drawArrowHead(canvas, 0.75f, (int) ((frameDate.getTime() - firstDate.getTime()) / 1000.0f * timeScale * pixelDensity), getHeight() / 4, 180 - (reverseDirection ? directionValue + 180 : directionValue), primaryColor, true, true, true, pixelDensity);
				}
			}
		}
	}

	/**
	 * Draws in the cube's own unit subtype for the parameter, so the chosen range must have been
	 * computed in those same units.
	 */
	void drawLineGraph(Canvas canvas, WeatherCube cube, int parameterIndex, boolean primaryValue) {
		if (cube != null)
			drawLineGraph(canvas, cube, parameterIndex, cube.getParamUnitSubType(parameterIndex), primaryValue);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCanvas(canvas);
	}
	
	/**
	 * Each line is scaled against its own range over the full height, so the primary and secondary
	 * lines have independent vertical scales. For example, a secondary range of 0 to 15 on 700 px
	 * gives about 46.7 px per unit, so a value of 8 lands about 373 px above the bottom.
	 */
	void drawLineGraph(Canvas canvas, WeatherCube cube, int parameterIndex, int unitSubType, boolean primaryValue) {
		if (cube != null) {
			float canvasHeight = getHeight();
		
			paint.setStrokeWidth(2.0f);
			paint.setColor(primaryValue ? primaryColor : secondaryColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);		
			// 0x80000000 is a half-transparent black shadow. It stays on the
			// paint after this method returns.
			paint.setShadowLayer(3.0f * pixelDensity, 2.0f * pixelDensity, 2.0f * pixelDensity, 0x80000000);
			
			float maxValue = primaryValue ? primaryMaxValue : secondaryMaxValue;
			float minValue = primaryValue ? primaryMinValue : secondaryMinValue;

			// The chosen range needs max > min for a finite scale.
			float scale = (canvasHeight) / (maxValue - minValue);
			
			Date firstDate = weatherManager.getFirstWeatherDatetime();
			Path path = new Path();
			boolean firstFrame = true;
			// ===========================
			// Value trace
			// ===========================
			for (Date frameDate : cube.getFrameDates()) {
				float value = cube.getValue(frameDate, parameterIndex, location.longitude, location.latitude, unitSubType);
				
				if (!Float.isNaN(value)) {
					if (firstFrame) {
						// x is in whole seconds from the first weather time. y is the value's
						// offset above the minimum times scale, and it measures upward because the
						// canvas is flipped.
						path.moveTo(((frameDate.getTime() - firstDate.getTime()) / 1000) * timeScale * pixelDensity, (value - minValue) * scale);
						firstFrame = false;
					} else {
						path.lineTo(((frameDate.getTime() - firstDate.getTime()) / 1000) * timeScale * pixelDensity, (value - minValue) * scale);
					}
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	@SuppressLint("NewApi")
	public WeatherGraphView(Context context, AttributeSet attrs) {
		// Switches this view to a software layer. The line graphs draw with shadow layers, and
		// hardware-accelerated canvases on older Android versions ignore shadows on anything but
		// text.
		super(context, attrs);
		
        // DISABLE HARDWARE ACCELERATION
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	@SuppressLint("NewApi")
	public WeatherGraphView(Context context) {
		super(context);
		
        // DISABLE HARDWARE ACCELERATION
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
		pixelDensity = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Empty by default; subclasses draw their data here. It is called with the canvas flipped and
	 * saved.
	 */
	void drawPlotCanvas(Canvas canvas) {
		
	}

	public String getLabel() {
		return label;
	}
	
	public LocationCoordinate2D getLocation() {
		return location;
	}

	public VerticalAxisView getPrimaryAxisView() {
		return primaryAxisView;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public float getPrimaryMaxValue() {
		return primaryMaxValue;
	}

	public float getPrimaryMinValue() {
		return primaryMinValue;
	}

	public float getPrimaryTickSize() {
		return primaryTickSize;
	}

	public String getPrimaryUnitsLabel() {
		return primaryUnitsLabel;
	}

	public VerticalAxisView getSecondaryAxisView() {
		return secondaryAxisView;
	}

	public int getSecondaryColor() {
		return secondaryColor;
	}
	
	public float getSecondaryMaxValue() {
		return secondaryMaxValue;
	}

	public float getSecondaryMinValue() {
		return secondaryMinValue;
	}

	public float getSecondaryTickSize() {
		return secondaryTickSize;
	}

	public String getSecondaryUnitsLabel() {
		return secondaryUnitsLabel;
	}

	public float getTimeScale() {
		return timeScale;
	}

	public WeatherManager getWeatherManager() {
		return weatherManager;
	}

	public boolean hasSecondaryData() {
		return hasSecondaryData;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bounds = new Rect(0, 0, w, h);
	}

	public void setHasSecondaryData(boolean hasSecondaryData) {
		this.hasSecondaryData = hasSecondaryData;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocation(LocationCoordinate2D location) {
		this.location = location;
	}

	/**
	 * Empty hook that subclasses override to fill the primary minimum, maximum, tick, units label
	 * and colour. It must run before drawing, since drawCanvas divides by the primary range.
	 */
	public void setPrimaryAxisProperties() {
		
	}
	
	public void setPrimaryAxisView(VerticalAxisView primaryAxisView) {
		this.primaryAxisView = primaryAxisView;
	}
	
	public void setPrimaryColor(int primaryColor) {
		this.primaryColor = primaryColor;
	}
	
	public void setPrimaryMaxValue(float primaryMaxValue) {
		this.primaryMaxValue = primaryMaxValue;
	}

	public void setPrimaryMinValue(float primaryMinValue) {
		this.primaryMinValue = primaryMinValue;
	}
	
	public void setPrimaryTickSize(float primaryTickSize) {
		this.primaryTickSize = primaryTickSize;
	}
	
	public void setPrimaryUnitsLabel(String primaryUnitsLabel) {
		this.primaryUnitsLabel = primaryUnitsLabel;
	}
	
	/**
	 * Empty hook for the secondary range. A subclass also sets hasSecondaryData here when it has a
	 * second series.
	 */
	public void setSecondaryAxisProperties() {
		
	}
	
	public void setSecondaryAxisView(VerticalAxisView secondaryAxisView) {
		this.secondaryAxisView = secondaryAxisView;
	}
	
	public void setSecondaryColor(int secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public void setSecondaryMaxValue(float secondaryMaxValue) {
		this.secondaryMaxValue = secondaryMaxValue;
	}

	public void setSecondaryMinValue(float secondaryMinValue) {
		this.secondaryMinValue = secondaryMinValue;
	}
	
	public void setSecondaryTickSize(float secondaryTickSize) {
		this.secondaryTickSize = secondaryTickSize;
	}
	
	public void setSecondaryUnitsLabel(String secondaryUnitsLabel) {
		this.secondaryUnitsLabel = secondaryUnitsLabel;
	}


	public void setTimeScale(float timeScale) {
		this.timeScale = timeScale;
	}
	
	public void setWeatherManager(WeatherManager weatherManager) {
		this.weatherManager = weatherManager;
	}
}
