/*
 * Holds a time series of gridded weather frames over one latitude/longitude box and answers point
 * queries on it. Frames are kept both in a list sorted by time and in a map keyed by exact date. A
 * query for a date between frames blends the two nearest frames, and each frame samples its grid
 * through the interpolation helpers defined here. Those helpers turn a coordinate into column and
 * row indices plus fractional offsets, and they fall back to triangle or linear blends where
 * corners are NaN. Local extrema are found by scanning grid points against their eight neighbours,
 * and the results are cached per date and parameter.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateSpan;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;
import com.jaldetor.pocketgrib.weather.utilities.Vector;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply how many parameters exist and each parameter's unit type and sub type, which
 * drive unit conversion and the choice between angle and plain interpolation.
 */
public abstract class WeatherCube {
	public abstract int getParameters();

	public abstract int getParamUnitType(int param);

	public abstract int getParamUnitSubType(int param);

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getLonRes() {
		return lonRes;
	}

	public double getLatRes() {
		return latRes;
	}

	/**
	 * Appends the given frames in the order given, without sorting, while getFirstDatetimePeriod
	 * and getLastDatetimePeriod read the list by position.
	 */
	public void setFrames(WeatherFrame frames[]) {
		for (int i = 0; i < frames.length; i++) {
			this.frames.add(frames[i]);
			this.framesByDate.put(frames[i].datetime, frames[i]);
		}
	}

	/**
	 * Insertion sort from the end keeps frames in time order; for times [1,3,5], adding 4 steps
	 * back past 5, stops at 3 and inserts at index 2, giving [1,3,4,5].
	 */
	public void addFrame(WeatherFrame frame) {
		if (this.frames.size() == 0) {
			this.frames.add(frame);
		} else {
			// The loop stops on an equal time, so a frame with a duplicate date goes after the
			// existing one in the list, while the map keeps only the newer frame.
			int i = frames.size() - 1;
			while (i >= 0
					&& frame.datetime.getTime() < frames.get(i).datetime
							.getTime()) {
				i--;
			}
			this.frames.add(i + 1, frame);
		}
		this.framesByDate.put(frame.datetime, frame);
	}

	/**
	 * Looks up by Date equality, so only a frame with the same millisecond value matches; anything
	 * else gives null.
	 */
	private WeatherFrame getExactFrame(Date date) {
		if (framesByDate.get(date) != null) {
			return framesByDate.get(date);
		}
		return null;
	}

	/**
	 * Column index counted east from the left edge; with left 170 and lonRes 1, lon 172.5 gives
	 * floor(2.5) = 2.
	 */
	protected int convertToIndexFromLongitude(double lon) {
		if (lon >= left) {
			return (int) Math.floor((lon - left) / lonRes);
		}
		// If the longitudes just happen to wrap around the dateline
		// (i.e., 175 -> 176 -> 177 -> .... -> -180 -> -179 -> -178)
		else {
			// Longitudes below left are moved up by 360 first; with left 170 and lonRes 1, lon
			// -178 gives -178 + 360 - 170 = 12.
			return (int) Math.floor((lon + 360.0 - left) / lonRes);
		}
	}

	/**
	 * Rows count southward from the top edge; with top 60 and latRes 0.5, lat 58.2 gives
	 * floor(3.6) = 3.
	 */
	protected int convertToIndexFromLatitude(double lat) {
		return (int) Math.floor((top - lat) / latRes);
	}

	/**
	 * The midpoint is taken in the unwrapped span and folded back into -180..180; left 170 and
	 * width 30 give 185, reported as -175.
	 */
	public double getCenterLon() {
		if (left + width / 2 > 180)
			return left + width / 2 - 360;
		else
			return left + width / 2;
	}

	public double getCenterLat() {
		return top - height / 2;
	}

	protected void completeLoad() {
		// Do nothing in parent
	}

	/**
	 * Starts with empty frame storage and caches; the bounds stay zero until the other constructor
	 * sets them.
	 */
	public WeatherCube() {
		model = "unknown";
		frames = new ArrayList<WeatherFrame>();
		framesByDate = new HashMap<Date, WeatherFrame>();
		prevDateFrameCache = new HashMap<Date, WeatherFrame>();
		nextDateFrameCache = new HashMap<Date, WeatherFrame>();
	}

	public WeatherCube(String model, double left, double top, double width,
			double height, double lonRes, double latRes, int lonN, int latN) {
		this();

		this.left = left;
		this.top = top;
		// Width and height are trimmed to whole multiples of the resolution; width 10.3 with
		// lonRes 0.5 gives floor(20.6) = 20 steps, so 10.0.
		this.width = Math.floor(width / lonRes) * lonRes;
		this.height = Math.floor(height / latRes) * latRes;

		// The right edge wraps past the dateline; left 170 plus width 20 gives 190, stored as
		// -170.
		this.right = this.left + this.width;
		if (this.right > 180.0) {
			this.right -= 360.0;
		}
		this.bottom = this.top - this.height;

		this.lonRes = lonRes;
		this.latRes = latRes;
		this.lonN = lonN;
		this.latN = latN;
	}

	/**
	 * Returns the frame dates in list order, so in time order when frames came through addFrame.
	 */
	public ArrayList<Date> getFrameDates() {
		ArrayList<Date> dates = new ArrayList<Date>(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			dates.add(frames.get(i).datetime);
		}
		return dates;
	}

	/**
	 * Returns null when there are no frames.
	 */
	public Date getFirstDatetimePeriod() {
		if (this.size() > 0) {
			return frames.get(0).datetime;
		} else {
			return null;
		}
	}

	public Date getLastDatetimePeriod() {
		if (this.size() > 0) {
			return frames.get(this.size() - 1).datetime;
		} else {
			return null;
		}
	}

	/**
	 * Longitudes above 180 are folded first, so 190 is looked up as -170.
	 */
	public float getValue(Date date, int param, double lon, double lat) {
		if (lon > 180.0) {
			lon -= 360.0;
		}

		// An exact frame is used directly; otherwise the nearest earlier and later frames are
		// blended.
		WeatherFrame frame = getExactFrame(date);
		if (frame == null) {
			WeatherFrame firstFrame = getPrevFrame(date);
			WeatherFrame secondFrame = getNextFrame(date);
			// Alpha is the fraction of the gap elapsed; frames at 0h and 6h with a date at 2h give
			// alpha 1/3, so a plain value is two thirds of the first frame plus one third of the
			// second.
			float alpha = (float) (date.getTime() - firstFrame.getDatetime()
					.getTime())
					/ (secondFrame.getDatetime().getTime() - firstFrame
							.getDatetime().getTime());

			// The direction unit type with sub type 0 holds directions, which are
			// interpolated as angles
			if (getParamUnitType(param) == WeatherUtils.UNIT_TYPE_DIRECTION
					&& getParamUnitSubType(param) == 0) {
				float dir1 = firstFrame.interpolatedDirection(param, lon, lat);
				float dir2 = secondFrame
						.interpolatedDirection(param, lon, lat);
				return WeatherUtils.interpolateDirection(alpha, dir1, dir2);
			} else {
				return firstFrame.interpolatedValue(param, lon, lat)
						* (1 - alpha) + secondFrame.interpolatedValue(param,
						lon, lat)
						* alpha;
			}
		} else {
			if (getParamUnitType(param) == WeatherUtils.UNIT_TYPE_DIRECTION
					&& getParamUnitSubType(param) == 0) {
				return frame.interpolatedDirection(param, lon, lat);
			}
			return frame.interpolatedValue(param, lon, lat);
		}
	}

	/**
	 * NaN is returned before conversion, so missing data stays NaN whatever the target unit.
	 */
	public float getValue(Date date, int param, double lon, double lat,
			int unitSubType) {
		float value = getValue(date, param, lon, lat);
		if (Float.isNaN(value)) {
			return Float.NaN;
		} else {
			return WeatherUtils.convertValueToUnit(value,
					getParamUnitType(param), getParamUnitSubType(param),
					unitSubType);
		}
	}

	/**
	 * NaN never compares below min, so missing values are skipped; with no frames or only NaN the
	 * result stays Float.MAX_VALUE.
	 */
	public float minValueForParameter(int param, double lon, double lat) {
		float min = Float.MAX_VALUE;
		for (WeatherFrame frame : frames) {
			float value = frame.interpolatedValue(param, lon, lat);
			if (value < min) {
				min = value;
			}
		}
		return min;
	}

	/**
	 * Converts from the parameter's own unit type and sub type to the requested sub type.
	 */
	public float minValueForParameter(int param, double lon, double lat,
			int unitSubType) {
		return WeatherUtils.convertValueToUnit(
				minValueForParameter(param, lon, lat), getParamUnitType(param),
				getParamUnitSubType(param), unitSubType);
	}

	public float maxValueForParameter(int param, double lon, double lat) {
		// With no frames, or NaN in every frame, this returns Float.MIN_VALUE, as the graph axes
		// expect. NaN values are never taken.
		float max = -Float.MAX_VALUE;
		for (WeatherFrame frame : frames) {
			float value = frame.interpolatedValue(param, lon, lat);
			if (value > max) {
				max = value;
			}
		}
		return max == -Float.MAX_VALUE ? Float.MIN_VALUE : max;
	}

	public float maxValueForParameter(int param, double lon, double lat,
			int unitSubType) {
		return WeatherUtils.convertValueToUnit(
				maxValueForParameter(param, lon, lat), getParamUnitType(param),
				getParamUnitSubType(param), unitSubType);
	}

	/**
	 * Starts at Float.MIN_VALUE, the smallest positive float, so all-zero or all-NaN magnitudes
	 * return that value rather than zero.
	 */
	public float maxMagnitudeForParameter(int u, int v, double lon, double lat) {
		float max = Float.MIN_VALUE;
		for (WeatherFrame frame : frames) {
			float uValue = frame.interpolatedValue(u, lon, lat);
			float vValue = frame.interpolatedValue(v, lon, lat);

			// NaN components give a NaN magnitude, which never beats max and is ignored.
			float magnitude = (float) Math.sqrt(uValue * uValue + vValue
					* vValue);

			if (magnitude > max) {
				max = magnitude;
			}
		}
		return max;
	}

	public float maxMagnitudeForParameter(int u, int v, double lon, double lat,
			int unitSubType) {
		// Converts using the unit of u, so u and v must share a unit.
		return WeatherUtils.convertValueToUnit(
				maxMagnitudeForParameter(u, v, lon, lat),
				getParamUnitType(u), getParamUnitSubType(u), unitSubType);
	}

	/**
	 * Each component goes through getValue, so time blending between frames applies to u and v
	 * separately.
	 */
	public Vector getVector(Date date, int u, int v, double lon, double lat) {
		float uComponent = getValue(date, u, lon, lat);
		float vComponent = getValue(date, v, lon, lat);

		Vector vector = new Vector();
		if (Float.isNaN(uComponent) || Float.isNaN(vComponent)) {
			vector.magnitude = Float.NaN;
			vector.direction = Float.NaN;
		} else {
			vector.magnitude = (float) Math.sqrt(uComponent * uComponent
					+ vComponent * vComponent);
			// Direction is measured clockwise from north toward where the vector points; u=0,v=1
			// gives 0, u=1,v=0 gives 90, u=0,v=-1 gives 180.
			vector.direction = (float) (90.0 - (Math.atan2(vComponent,
					uComponent) * 180.0 / Math.PI));

			// Results below zero are lifted into 0..360; u=-1,v=0 gives 90 - 180 = -90, stored as
			// 270.
			if (vector.direction < 0) {
				vector.direction += 360.0;
			}
		}
		return vector;
	}

	public Vector getVector(Date date, int u, int v, double lon, double lat,
			int unitSubType) {
		float uComponent = getValue(date, u, lon, lat);
		float vComponent = getValue(date, v, lon, lat);

		Vector vector = new Vector();
		if (Float.isNaN(uComponent) || Float.isNaN(vComponent)) {
			vector.magnitude = Float.NaN;
			vector.direction = Float.NaN;
		} else {
			float magnitude = (float) Math.sqrt(uComponent * uComponent
					+ vComponent * vComponent);
			// Only the magnitude is converted, with u's unit; the direction stays in degrees.
			vector.magnitude = WeatherUtils.convertValueToUnit(magnitude,
					getParamUnitType(u), getParamUnitSubType(u), unitSubType);

			vector.direction = (float) (90.0 - (Math.atan2(vComponent,
					uComponent) * 180.0 / Math.PI));

			if (vector.direction < 0) {
				vector.direction += 360.0;
			}
		}
		return vector;
	}

	/**
	 * Samples a grid stored as array[column][row], with rows running south from the top edge, at
	 * any point inside the cube.
	 */
	public float getInterpolatedFloatValues(float[][] array, double lon,
			double lat) {
		int x = convertToIndexFromLongitude(lon);
		// With left 170, lonRes 1, top 60 and latRes 0.5, the point (172.5, 58.2) gives x 2, y 3,
		// and offsets dx 0.5, dy 0.6 into that cell.
		int y = convertToIndexFromLatitude(lat);

		// Get difference in fraction of coordinates
		float dx = (float) (((lon >= left ? lon : lon + 360.0) - left) / lonRes - x);
		float dy = (float) ((getTop() - lat) / latRes - y);

		// Fix index overshoots, for dateline/greenwich cutoffs
		int x2, y2;

		// Clamping makes the last column or row use itself as its east or south neighbour instead
		// of indexing past the grid.
		x2 = Math.min(x + 1, this.lonN - 1);
		y2 = Math.min(y + 1, this.latN - 1);

		// Offsets within 0.0001 of 0 or 1 snap to the nearest grid point, so rounding noise near a
		// node does not mix in neighbours.
		try {
			// Values lying on a grid point are returned directly
			if (dx > 0.9999 && dy > 0.9999) {
				return array[x2][y2];
			} else if (dx > 0.9999 && dy < 0.0001) {
				return array[x2][y];
			} else if (dx < 0.0001 && dy > 0.9999) {
				return array[x][y2];
			} else if (dx < 0.0001 && dy < 0.0001) {
				return array[x][y];
			} else if (dx >= 0.0001f && dy >= 0.0001f) {
				// In the general case we will interpolate the value, but we
				// must account for missing data; so we do not blindly
				// perform a bilinear interpolation here.
				//
				// Here's our points (y increase down, x increases to the right)
				//
				// Point 1 (x, y) - upperleft
				// Point 2 (x2, y) - upperright
				// Point 3 (x, y2) - lowerleft
				// Point 4 (x2, y2) - lowerright
				//
				float pt1 = array[x][y];
				float pt2 = array[x2][y];
				float pt3 = array[x][y2];
				float pt4 = array[x2][y2];

				// One missing corner is tolerated by blending the other three; two or more give
				// NaN.
				int numNaNs;
				numNaNs = (Float.isNaN(pt1) ? 1 : 0);
				numNaNs += (Float.isNaN(pt2) ? 1 : 0);
				numNaNs += (Float.isNaN(pt3) ? 1 : 0);
				numNaNs += (Float.isNaN(pt4) ? 1 : 0);
				if (numNaNs > 1) {
					// Too many missing points to interpolate
					return Float.NaN;
				} else if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4)) {
					// Best-case, proper bi-linear interpolation
					return (1 - dx) * (1 - dy) * pt1 + (1 - dy) * dx
							* pt2 + (1 - dx) * dy * pt3 + dx * dy * pt4;
				} else if (Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4)) {
					// Triangle interpolation
					// Missing one corder, so pretend this is a triangle
					// instead of a square
					// Need to use different deltas, based on which corner we
					// are missing
					float newDX;
					// With the upper left missing the weights are 1-dy, 1-dx and dx+dy-1, which
					// sum to 1; dx 0.6 and dy 0.7 give 0.3, 0.4 and 0.3.
					newDX = dx + dy;

					if (newDX - 1 < 0) {
						// Point lies outside the available triangle
						return Float.NaN;
					}
					return ((1 - dy) * pt2) + ((1 - dx) * pt3)
							+ ((newDX - 1) * pt4);
				} else if (!Float.isNaN(pt1) && Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4)) {
					// Triangle interpolation
					// Missing one corder, so pretend this is a triangle
					// instead of a square
					// Need to use different deltas, based on which corner we
					// are missing
					float newDY;
					// With the upper right missing the weights are 1-dy, dy-dx and dx; a point
					// with dx above dy lies outside that triangle.
					newDY = dy - dx;
					if (newDY < 0) {
						// Point lies outside the available triangle
						return Float.NaN;
					}

					return ((1 - dy) * pt1) + (newDY * pt3)
							+ (dx * pt4);
				} else if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& Float.isNaN(pt3) && !Float.isNaN(pt4)) {
					// Triangle interpolation
					// Missing one corder, so pretend this is a triangle
					// instead of a square
					// Need to use different deltas, based on which corner we
					// are missing
					float newDX;
					// With the lower left missing the weights are 1-dx, dx-dy and dy; a point with
					// dy above dx lies outside that triangle.
					newDX = dx - dy;
					if (newDX < 0) {
						// Point lies outside the available triangle
						return Float.NaN;
					}
					return ((1 - dx) * pt1) + (newDX * pt2)
							+ (dy * pt4);
				} else if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && Float.isNaN(pt4)
						&& dx + dy <= 1) {
					// Triangle interpolation
					// Missing one corder, so pretend this is a triangle
					// instead of a square
					// Need to use different deltas, based on which corner we
					// are missing
					float newDX, newDY;
					// With the lower right missing, only points with dx+dy at most 1 are covered,
					// using weights 1-dx-dy, dx and dy; others fall to the NaN branch.
					newDX = dx;
					newDY = dy;
					return ((1 - newDY - newDX) * pt1)
							+ (newDX * pt2) + (newDY * pt3);
				} else {
					// Too incomplete of a grid to do an interpolation
					return Float.NaN;
				}
			} else {
				// Reached when one offset is under 0.0001, so the point sits on a grid line and a
				// linear blend along the other axis is used; a NaN endpoint makes the sum NaN.
				if (dy >= 0.0001f) {
					float temp1 = (1 - dy) * array[x][y];
					float temp2 = dy * array[x][y2];
					return temp1 + temp2;
				} else if (dx >= 0.0001f) {
					float temp1 = (1 - dx) * array[x][y];
					float temp2 = dx * array[x2][y];
					return temp1 + temp2;
				} else {
					return array[x][y];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Points beyond the grid end up here; the indices and sizes are logged and NaN is
			// returned.
			System.err
					.println("Caught ArrayIndexOutOfBoundsException: " + lon
							+ "," + lat + " x1:" + x + ",y1:" + y + " dx:" + dx
							+ ",dy:" + dy + " lonN:" + this.lonN + ",latN:"
							+ this.latN + " length:" + array.length
							+ ",length[0]:" + array[0].length);
			return Float.NaN;
		}
	}

	/**
	 * Byte grids are read as unsigned values 0..255 and blended bilinearly, with a 0.001 snap
	 * threshold.
	 */
	public float getInterpolatedByteValues(byte[][] array, double lon,
			double lat) {
		// No dateline adjustment or index clamping is done here, unlike the float version.
		int x = (int) Math.floor((lon - left) / lonRes);
		int y = (int) Math.floor((top - lat) / latRes);

		// Get difference in fraction of coordinates
		float dx = (float) ((lon - left) / lonRes - x);
		float dy = (float) ((top - lat) / latRes - y);

		int x2, y2;

		x2 = x + 1;
		y2 = y + 1;

		if (dx > 0.001 && dy > 0.001) {
			// Masking with 0xff turns a byte of -1 into 255 rather than -1.
			float pt1 = (array[x][y] & 0xff);
			float pt2 = (array[x2][y] & 0xff);
			float pt3 = (array[x][y2] & 0xff);
			float pt4 = (array[x2][y2] & 0xff);
			float temp1 = ((1 - dx) * (1 - dy) * pt1);
			float temp2 = (dx * (1 - dy) * pt2);
			float temp3 = ((1 - dx) * dy * pt3);
			float temp4 = (dx * dy * pt4);
			return temp1 + temp2 + temp3 + temp4;
		} else if (dy > 0.001) {
			float pt1 = (array[x][y] & 0xff);
			float pt3 = (array[x][y2] & 0xff);
			return (1 - dy) * pt1 + dy * pt3;
		} else if (dx > 0.001) {
			float pt1 = (array[x][y] & 0xff);
			float pt2 = (array[x2][y] & 0xff);
			return (1 - dx) * pt1 + dx * pt2;
		} else {
			float pt1 = (array[x][y] & 0xff);
			return pt1;
		}
	}

	/**
	 * Blends directions in degrees by weighting their sine and cosine components, so 350 and 10
	 * average near 0 rather than 180.
	 */
	public float getInterpolatedDirection(float[][] array, double lon,
			double lat) {
		int x1 = convertToIndexFromLongitude(lon);
		int y1 = convertToIndexFromLatitude(lat);

		// Get difference in fraction of coordinates
		float dx = (float) (((lon >= left ? lon : lon + 360.0) - left) / lonRes - x1);
		float dy = (float) ((getTop() - lat) / latRes - y1);

		// Fix index overshoots, for dateline/greenwich cutoffs
		int x2, y2;
		// Same clamping as the float version, so edge columns and rows reuse themselves as
		// neighbours.
		x2 = Math.min(x1 + 1, this.lonN - 1);
		y2 = Math.min(y1 + 1, this.latN - 1);

		try {
			if (dx > 0.0001f && dy > 0.0001f) {
				// Here's our points (y increase down, x increases to the right)
				//
				// Point 1 (x, y) - upperleft
				// Point 2 (x2, y) - upperright
				// Point 3 (x, y2) - lowerleft
				// Point 4 (x2, y2) - lowerright
				//
				float pt1 = array[x1][y1];
				float pt2 = array[x2][y1];
				float pt3 = array[x1][y2];
				float pt4 = array[x2][y2];

				int numNaNs;
				numNaNs = (Float.isNaN(pt1) ? 1 : 0);
				numNaNs += (Float.isNaN(pt2) ? 1 : 0);
				numNaNs += (Float.isNaN(pt3) ? 1 : 0);
				numNaNs += (Float.isNaN(pt4) ? 1 : 0);
				if (numNaNs > 1) {
					// Too many missing points to interpolate
					return Float.NaN;
				}

				// Directions are interpolated as vectors scaled to 1000,
				// missing points contribute nothing
				int ry1, rx1, ry2, rx2, ry3, rx3, ry4, rx4;
				// Directions are truncated to whole degrees by the int cast, so 359.7 is read as
				// 359; a missing corner gets zero components and so adds nothing.
				if (!Float.isNaN(pt1)) {
					ry1 = WeatherUtils.sin((int) pt1, 1000);
					rx1 = -WeatherUtils.cos((int) pt1, 1000);
				} else {
					rx1 = ry1 = 0;
				}

				if (!Float.isNaN(pt2)) {
					ry2 = WeatherUtils.sin((int) pt2, 1000);
					rx2 = -WeatherUtils.cos((int) pt2, 1000);
				} else {
					rx2 = ry2 = 0;
				}

				if (!Float.isNaN(pt3)) {
					ry3 = WeatherUtils.sin((int) pt3, 1000);
					rx3 = -WeatherUtils.cos((int) pt3, 1000);
				} else {
					rx3 = ry3 = 0;
				}

				if (!Float.isNaN(pt4)) {
					ry4 = WeatherUtils.sin((int) pt4, 1000);
					rx4 = -WeatherUtils.cos((int) pt4, 1000);
				} else {
					rx4 = ry4 = 0;
				}

				float w1, w2, w3, w4;
				// These weights match the triangle cases of getInterpolatedFloatValues, but the
				// point-inside-triangle test is part of each condition, and a failed test lands in
				// the NaN branch.
				if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4)) {
					// Best-case, proper bi-linear interpolation
					w1 = (1 - dx) * (1 - dy);
					w2 = (1 - dy) * dx;
					w3 = (1 - dx) * dy;
					w4 = dx * dy;
				} else if (Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4)
						&& dx + dy >= 1) {
					// Triangle interpolation, missing the upperleft corner
					w4 = dx + dy - 1;
					w2 = 1 - dy;
					w3 = 1 - dx;
					w1 = 0;
				} else if (!Float.isNaN(pt1) && Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && !Float.isNaN(pt4) && dy >= dx) {
					// Triangle interpolation, missing the upperright corner
					w1 = 1 - dy;
					w3 = dy - dx;
					w4 = dx;
					w2 = 0;
				} else if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& Float.isNaN(pt3) && !Float.isNaN(pt4) && dx >= dy) {
					// Triangle interpolation, missing the lowerleft corner
					w1 = 1 - dx;
					w2 = dx - dy;
					w4 = dy;
					w3 = 0;
				} else if (!Float.isNaN(pt1) && !Float.isNaN(pt2)
						&& !Float.isNaN(pt3) && Float.isNaN(pt4)
						&& dx + dy <= 1) {
					// Triangle interpolation, missing the lowerright corner
					w1 = 1 - dy - dx;
					w2 = dx;
					w3 = dy;
					w4 = 0;
				} else {
					// Too incomplete of a grid to do an interpolation
					return Float.NaN;
				}

				// The weighted sums are multiplied by 10 and truncated to int before
				// WeatherUtils.atan2 turns them back into an angle.
				return WeatherUtils.atan2(
						(int) ((ry1 * w1 + ry2 * w2 + ry3 * w3 + ry4 * w4) * 10.0f),
						(int) ((w1 * rx1 + w2 * rx2 + w3 * rx3 + w4 * rx4) * 10.0f));
			} else {
				// On a grid line, two directions are blended along one axis, and a NaN at either
				// end gives NaN.
				if (dy > 0.0001) {
					float pt1 = array[x1][y1];
					float pt3 = array[x1][y2];
					if (!Float.isNaN(pt1) && !Float.isNaN(pt3)) {
						float weight = 1 - dy;
						return WeatherUtils.atan2(
								(int) ((WeatherUtils.sin((int) pt1, 1000)
										* weight + WeatherUtils.sin((int) pt3,
										1000)
										* dy) * 10.0f),
								(int) ((weight
										* -WeatherUtils.cos((int) pt1, 1000) + -WeatherUtils
										.cos((int) pt3, 1000)
										* dy) * 10.0f));
					}
					return Float.NaN;
				} else if (dx > 0.0001) {
					float pt1 = array[x1][y1];
					float pt2 = array[x2][y1];
					if (!Float.isNaN(pt1) && !Float.isNaN(pt2)) {
						float weight = 1 - dx;
						return WeatherUtils.atan2(
								(int) ((WeatherUtils.sin((int) pt1, 1000)
										* weight + WeatherUtils.sin((int) pt2,
										1000)
										* dx) * 10.0f),
								(int) ((weight
										* -WeatherUtils.cos((int) pt1, 1000) + -WeatherUtils
										.cos((int) pt2, 1000)
										* dx) * 10.0f));
					}
					return Float.NaN;
				} else {
					// Unlike the float version, there is no snap near offset 1, so only offsets at
					// or under 0.0001 on both axes return the node directly.
					return array[x1][y1];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err
					.println("Caught ArrayIndexOutOfBoundsException: " + lon
							+ "," + lat + " x1:" + x1 + ",y1:" + y1 + " dx:"
							+ dx + ",dy:" + dy + " lonN:" + this.lonN
							+ ",latN:" + this.latN + " length:" + array.length
							+ ",length[0]:" + array[0].length);
			return Float.NaN;
		}
	}

	/**
	 * Counts frames in the list, including any that share a date.
	 */
	public int size() {
		return frames.size();
	}

	/**
	 * Checks only the time range, with both ends inclusive, not whether an exact frame exists.
	 */
	public boolean containsDataForDate(Date date) {
		return date.getTime() >= this.getFirstDatetimePeriod().getTime()
				&& date.getTime() <= this.getLastDatetimePeriod().getTime();
	}

	/**
	 * A date without its own frame gets a new HybridWeatherFrame built from its neighbours on
	 * every call; it is not stored.
	 */
	public WeatherFrame getFrame(Date date) {
		WeatherFrame frame = framesByDate.get(date);
		if (frame == null) {
			return new HybridWeatherFrame(this, date, getPrevFrame(date),
					getNextFrame(date));
		}
		return frame;
	}

	public WeatherFrame getFrameAt(int index) {
		return frames.get(index);
	}

	public Date getDatetime(int index) {
		return getFrameAt(index).datetime;
	}

	/**
	 * Scans every frame for the smallest time strictly after date, so a frame at exactly date is
	 * never its own next frame.
	 */
	public WeatherFrame getNextFrame(Date date) {
		WeatherFrame nextFrame = nextDateFrameCache.get(date);
		if (nextFrame == null) {
			// Long.MAX_VALUE as the starting bound lets any later frame win the first comparison.
			Date nextDate = new Date(Long.MAX_VALUE);
			for (WeatherFrame possibleFrame : framesByDate.values()) {
				if (possibleFrame.datetime.getTime() > date.getTime()
						&& possibleFrame.datetime.getTime() < nextDate
								.getTime()) {
					nextDate = possibleFrame.datetime;
					nextFrame = possibleFrame;
				}
			}
			if (nextFrame != null) {
				// Only found results are cached, so a date with no later frame is rescanned each
				// time.
				nextDateFrameCache.put(date, nextFrame);
			}
		}
		return nextFrame;
	}

	/**
	 * Scans for the largest time strictly before date, starting from the epoch as the lower bound,
	 * so frames at or before the epoch are never chosen.
	 */
	public WeatherFrame getPrevFrame(Date date) {
		WeatherFrame prevFrame = prevDateFrameCache.get(date);
		if (prevFrame == null) {
			Date prevDate = new Date(0);
			for (WeatherFrame possibleFrame : framesByDate.values()) {
				if (possibleFrame.datetime.getTime() < date.getTime()
						&& possibleFrame.datetime.getTime() > prevDate
								.getTime()) {
					prevDate = possibleFrame.datetime;
					prevFrame = possibleFrame;
				}
			}
			if (prevFrame != null) {
				prevDateFrameCache.put(date, prevFrame);
			}
		}
		return prevFrame;
	}

	/**
	 * Returns the internal list itself, so changes made through it are not reflected in
	 * framesByDate or the neighbour caches.
	 */
	public ArrayList<WeatherFrame> getFrames() {
		return frames;
	}

	/**
	 * Kept sorted by time when filled through addFrame.
	 */
	protected ArrayList<WeatherFrame> frames;
	/**
	 * Exact-date index over the same frames, used for direct lookups and the neighbour scans.
	 */
	protected HashMap<Date, WeatherFrame> framesByDate;

	/**
	 * Memoise getPrevFrame and getNextFrame results by query date.
	 */
	protected HashMap<Date, WeatherFrame> prevDateFrameCache;
	protected HashMap<Date, WeatherFrame> nextDateFrameCache;

	protected String model = "unknown";

	/**
	 * Top is the north edge; rows advance south from it by latRes.
	 */
	protected double left;
	protected double top;
	protected double width;
	protected double height;
	/**
	 * Right is folded into -180..180, so it can be less than left when the box crosses the
	 * dateline.
	 */
	protected double right;
	protected double bottom;

	protected double lonRes;
	protected double latRes;

	/**
	 * Grid sizes used to clamp neighbour indices during interpolation.
	 */
	protected int lonN, latN;

	/**
	 * The span is the unwrapped width and height, centred on getCenter.
	 */
	public CoordinateRegion getRegion() {
		return new CoordinateRegion(this.getCenter(), new CoordinateSpan(
				width, height));
	}

	public LocationCoordinate2D getCenter() {
		return new LocationCoordinate2D(this.getCenterLon(), this
				.getCenterLat());
	}

	public boolean containsData(Date d, double lon, double lat) {
		return containsDataForDate(d) && containsData(lon, lat);
	}

	/**
	 * Also requires lon and lat to be whole multiples of their resolutions; with lonRes 0.5, lon
	 * 10.5 gives 21.0 and counts, while 10.3 gives 20.6 and does not.
	 */
	public boolean containsDataExact(double lon, double lat) {
		if (containsData(lon, lat)) {
			boolean lonOnGrid = false;
			double x = lon / this.lonRes;
			if (Math.floor(lon / this.lonRes) == x) {
				lonOnGrid = true;
			}
			double y = lat / this.latRes;
			if (Math.floor(lat / this.latRes) == y) {
				return lonOnGrid;
			}
		}
		return false;
	}

	/**
	 * Longitude is tested against left and right through MathUtils.betweenLongitudesInclusive;
	 * latitude is inclusive from bottom up to top.
	 */
	public boolean containsData(double lon, double lat) {
		if (MathUtils.betweenLongitudesInclusive(lon, this.left, this.right)) {
			if (lat <= this.top && lat >= this.top - this.height) {
				return true;
			}
			return false;

		} else {
			return false;
		}
	}

	/**
	 * extrema cache methods
	 */

	protected HashMap<List<Object>, ArrayList<LocationCoordinate2D>> localMinimaLocationCache = new HashMap<List<Object>, ArrayList<LocationCoordinate2D>>();
	protected HashMap<List<Object>, ArrayList<LocationCoordinate2D>> localMaximaLocationCache = new HashMap<List<Object>, ArrayList<LocationCoordinate2D>>();

	/**
	 * Computes the extrema for date and param on the first request, then serves them from the
	 * cache. Both caches are filled together, so both methods hold the minima cache's lock.
	 */
	public ArrayList<LocationCoordinate2D> minimaAtDate(Date d, int param) {
		// The key is a list of the date and the boxed param, and list equality compares elements,
		// so a fresh Arrays.asList matches the stored key.
		synchronized (localMinimaLocationCache) {
			ArrayList<LocationCoordinate2D> minima = localMinimaLocationCache
					.get(Arrays.asList(d, param));
			if (minima == null) {
				calculateExtremaAtDate(d, param);
				minima = localMinimaLocationCache.get(Arrays.asList(d, param));
			}
			return minima;
		}
	}

	public ArrayList<LocationCoordinate2D> maximaAtDate(Date d, int param) {
		synchronized (localMinimaLocationCache) {
			ArrayList<LocationCoordinate2D> maxima = localMaximaLocationCache
					.get(Arrays.asList(d, param));
			if (maxima == null) {
				calculateExtremaAtDate(d, param);
				maxima = localMaximaLocationCache.get(Arrays.asList(d, param));
			}
			return maxima;
		}
	}

	/**
	 * Fills both caches for one date and parameter; the grid is read through getValue, so dates
	 * between frames are blended.
	 */
	protected void calculateExtremaAtDate(Date date, int param) {
		ArrayList<LocationCoordinate2D> minima = new ArrayList<LocationCoordinate2D>();
		ArrayList<LocationCoordinate2D> maxima = new ArrayList<LocationCoordinate2D>();

		// Scanning starts one row below the top and stops before the bottom, so the edge rows are
		// never centres, and each centre has rows above and below.
		double lat = this.top - this.latRes;
		while (lat > this.bottom) {
			// Each row visits lonN - 1 points, starting at the left edge.
			int x = this.lonN - 1;
			double lon = this.getLeft();

			while (x-- > 0) {
				double value = this.getValue(date, param, lon, lat);

				// Small position-dependent offsets break ties between
				// equal neighbouring values
				double valSN = value + lon / 10000.0f + lat / 100000.0f;

				double valN = this.getValue(date, param, lon, lat + this.latRes)
						+ lon / 10000.0f + (lat + this.latRes) / 100000.0f;
				double valE = this.getValue(date, param, lon + this.lonRes, lat)
						+ (lon + this.lonRes) / 10000.0f + lat / 100000.0f;
				double valS = this.getValue(date, param, lon, lat - this.latRes)
						+ lon / 10000.0f + (lat - this.latRes) / 100000.0f;
				double valW = this.getValue(date, param, lon - this.lonRes, lat)
						+ (lon - this.lonRes) / 10000.0f + lat / 100000.0f;

				// Ignore malformed minima/maxima
				if ((valSN < valN && valSN < valE && valSN < valS && valSN < valW)
						|| (valSN > valN && valSN > valE && valSN > valS && valSN > valW)) {
					// The diagonals are read only after the four direct neighbours pass, which
					// saves four lookups for most points.
					double valNE = this.getValue(date, param, lon + this.lonRes,
							lat + this.latRes)
							+ (lon + this.lonRes) / 10000.0f
							+ (lat + this.latRes)
							/ 100000.0f;
					double valSE = this.getValue(date, param, lon + this.lonRes,
							lat - this.latRes)
							+ (lon + this.lonRes) / 10000.0f
							+ (lat - this.latRes)
							/ 100000.0f;
					double valSW = this.getValue(date, param, lon - this.lonRes,
							lat - this.latRes)
							+ (lon - this.lonRes) / 10000.0f
							+ (lat - this.latRes)
							/ 100000.0f;
					double valNW = this.getValue(date, param, lon - this.lonRes,
							lat + this.latRes)
							+ (lon - this.lonRes) / 10000.0f
							+ (lat + this.latRes)
							/ 100000.0f;

					if (valSN < valN && valSN < valNE && valSN < valE
							&& valSN < valSE && valSN < valS && valSN < valSW
							&& valSN < valW && valSN < valNW) {
						minima.add(new LocationCoordinate2D(lon, lat));
						// After a strict extremum, the extra step skips its east neighbour, which
						// cannot be an extremum of the same kind.
						lon += this.lonRes;
					} else if (valSN > valN && valSN > valNE && valSN > valE
							&& valSN > valSE && valSN > valS && valSN > valSW
							&& valSN > valW && valSN > valNW) {
						maxima.add(new LocationCoordinate2D(lon, lat));
						lon += this.lonRes;
					}
				}

				lon += this.lonRes;
				if (lon > 180) {
					lon -= 360;
				}
			}
			lat -= this.latRes;
		}

		// Super slow fallback routine, if none of the plains are minima, find
		// the minimum
		// And return it as a reported maximum or minimum (as is required)
		if (minima.size() == 0 || maxima.size() == 0) {
			// Covers fields with no strict extremum, such as flat or monotonic ones, by taking the
			// single lowest and highest grid points.
			float lowestVal = Float.MAX_VALUE;
			LocationCoordinate2D minLocation = null;

			float highestVal = -Float.MAX_VALUE;
			LocationCoordinate2D maxLocation = null;

			lat = this.top;
			while (lat >= this.bottom) {
				// This pass includes the top and bottom rows, and NaN values never win either
				// comparison.
				int x = (int) Math.ceil(this.getWidth() / this.lonRes);
				double lon = this.getLeft();
				while (x-- > 0) {

					float value = this.getValue(date, param, lon, lat);
					if (value < lowestVal) {
						minLocation = new LocationCoordinate2D(lon, lat);
						lowestVal = value;
					}
					if (value > highestVal) {
						maxLocation = new LocationCoordinate2D(lon, lat);
						highestVal = value;
					}

					lon += this.lonRes;
					if (lon > 180) {
						lon -= 360;
					}
				}
				lat -= this.latRes;
			}

			// Only an empty list is filled, so strict extrema found earlier are kept as they are.
			if (minima.size() == 0 && minLocation != null) {
				minima.add(minLocation);
			}
			if (maxima.size() == 0 && maxLocation != null) {
				maxima.add(maxLocation);
			}
		}

		// The results are cached by date and parameter, in both caches, even when the lists are
		// empty.
		localMinimaLocationCache.put(Arrays.asList(date, param), minima);
		// Empty lists are cached as well, so a later request does not recompute.
		localMaximaLocationCache.put(Arrays.asList(date, param), maxima);
	}

	/**
	 * A missing frame for the date is created and inserted in time order before the value is
	 * written.
	 */
	public void setValue(Date d, int param, double lon, double lat, float value) {
		WeatherFrame frame = getExactFrame(d);
		if (frame == null) {
			frame = new WeatherFrame(this, d);
			addFrame(frame);
		}
		frame.setValue(param, lon, lat, value);
	}

	/**
	 * Hands a whole raw grid to the frame for the date, creating the frame first if needed;
	 * scaling, missing values and axis order are left to WeatherFrame.setValues.
	 */
	public void setValues(float[] values, int valuesSize, int param, Date d,
			double scale, float missingValue, boolean increasingLongitude,
			boolean increasingLatitude) {
		WeatherFrame frame = getExactFrame(d);
		if (frame == null) {
			frame = new WeatherFrame(this, d);
			addFrame(frame);
		}
		frame.setValues(values, valuesSize, param, scale, missingValue,
				increasingLongitude, increasingLatitude);
	}
}
