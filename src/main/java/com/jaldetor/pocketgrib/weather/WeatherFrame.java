/*
 * Holds one time step of gridded weather for a WeatherCube, with a float per parameter and grid
 * point, and answers point queries from it. setValues fills one parameter layer from a flat
 * record, reorders it to the grid's orientation and marks missing entries as NaN. getValue
 * interpolates either as an angle or as a plain value, depending on the owner's unit tables.
 * getVector combines two values into a magnitude and a bearing.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.Vector;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.Date;

public class WeatherFrame {
  protected Date datetime;
  protected WeatherCube owner;
  /**
   * Indexed [parameter][longitude index][latitude index]; a cell with no data holds NaN.
   */
  float[][][] values;

  /**
   * Leaves every field null. HybridWeatherFrame's constructors reach it implicitly and then set
   * only owner and datetime.
   */
  public WeatherFrame() {
  }

  public float getValue(int parameter, double longitude, double latitude) {
    // Moves longitudes given in 0..360 onto -180..180 with one shift, so 190 becomes -170.
    longitude = longitude > 180 ? longitude - 360 : longitude;

    // Direction parameters (UNIT_TYPE_DIRECTION, subtype 0) are interpolated as angles
    if ((owner.getParamUnitType(parameter) == WeatherUtils.UNIT_TYPE_DIRECTION) && (owner.getParamUnitSubType(parameter) == 0)) {
      return interpolatedDirection(parameter, longitude, latitude);
    } else {
      return interpolatedValue(parameter, longitude, latitude);
    }
  }

  public float getValue(int parameter, double longitude, double latitude, int unitSubType) {
    float value = getValue(parameter, longitude, latitude);

    // NaN is returned as is and is not passed to the unit conversion.
    if (Float.isNaN(value)) {
      return Float.NaN;
    } else {
      return WeatherUtils.convertValueToUnit(value, owner.getParamUnitType(parameter), owner.getParamUnitSubType(parameter), unitSubType);
    }
  }

  public Vector getVector(Date dateTime, int uParameter, int vParameter, double longitude, double latitude) {
    float uValue = getValue(uParameter, longitude, latitude);
    float vValue = getValue(vParameter, longitude, latitude);
    Vector vector = new Vector();

    if ((!Float.isNaN(uValue)) && (!Float.isNaN(vValue))) {
      vector.magnitude = (float) Math.sqrt(uValue * uValue + vValue * vValue);			
      // Turns the math angle of (u, v) into a bearing clockwise from north. u 0, v 1 gives 0; u 1,
      // v 0 gives 90; u -1, v 0 gives -90, which the step below moves to 270. Results end up in 0
      // to 360.
      vector.direction = (float) (90 - Math.atan2(vValue, uValue) * 180 / Math.PI);

      if (vector.direction < 0) {
        vector.direction += 360;
      }
    } else {
      vector.magnitude = Float.NaN;
      vector.direction = Float.NaN;
    }

    return vector;
  }

  public Vector getVector(int uParameter, int vParameter, double longitude, double latitude, int unitSubType) {
    float uValue = getValue(uParameter, longitude, latitude);
    float vValue = getValue(vParameter, longitude, latitude);
    Vector vector = new Vector();

    if ((!Float.isNaN(uValue)) && (!Float.isNaN(vValue))) {
      // Only the magnitude is converted, using the U parameter's unit type and subtype for both
      // components.
      vector.magnitude = WeatherUtils.convertValueToUnit(
        (float) Math.sqrt(uValue * uValue + vValue * vValue), owner.getParamUnitType(uParameter), owner.getParamUnitSubType(uParameter), unitSubType);
      vector.direction = (float) (90 - Math.atan2(vValue, uValue) * 180 / Math.PI);

      if (vector.direction < 0) {
        vector.direction += 360;
      }
    } else {
      vector.magnitude = Float.NaN;
      vector.direction = Float.NaN;
    }

    return vector;
  }
  
  public void setValue(int parameter, double longitude, double latitude, float value) {
    // Writes the single cell at the grid indexes the owner computes, with no interpolation.
    values[parameter][owner.convertToIndexFromLongitude(longitude)][owner.convertToIndexFromLatitude(latitude)] = value;
  }

  public float interpolatedDirection(int parameter, double longitude, double latitude) {
    return owner.containsData(longitude, latitude) ? owner.getInterpolatedDirection(values[parameter], longitude, latitude) : Float.NaN;
  }

  public float interpolatedValue(int parameter, double longitude, double latitude) {
    return owner.containsData(longitude, latitude) ? owner.getInterpolatedFloatValues(values[parameter], longitude, latitude) : Float.NaN;
  }

  public Date getDatetime() {
    return datetime;
  }

  public WeatherCube getOwner() {
    return owner;
  }

  public void setValues(float[] fileValues, int fileValuesSize, int parameter, double scale, float missing, boolean increasingLongitude, boolean increasingLatitude) {
    int index = 0;

    // The record is read one latitude row at a time, with longitude changing fastest. The flips
    // store it so the longitude index rises with longitude and latitude index 0 holds the highest
    // latitude. For example, with latN 3 and increasingLatitude, the first row lands at index 2.
    for (int i = 0; i < owner.latN; i++) {
      int realLat = increasingLatitude ? (owner.latN - 1) - i : i;					

      for (int j = 0; j < owner.lonN; j++) {
        int realLon = increasingLongitude ? j : (owner.lonN - 1) - j;	

        // Cells past the record's fileValuesSize values are set to NaN, so a reused buffer's
        // older values are not taken.
        if (index >= fileValuesSize) 
          values[parameter][realLon][realLat] = Float.NaN;
        else {
          // Missing entries are found by exact float equality with the record's missing marker.
          if (fileValues[index] == missing)	{
            values[parameter][realLon][realLat] = Float.NaN;
          } else if ((owner.getParamUnitType(parameter) == WeatherUtils.UNIT_TYPE_DIRECTION) && 
            (owner.getParamUnitSubType(parameter) == 0) &&
              (scale == -1)) {
            // Reverses a direction by adding 180 and folding the result into -180..180; for
            // example, 90 becomes 270 and then -90. scale is not applied in this branch.
            values[parameter][realLon][realLat] = (float) Math.IEEEremainder((fileValues[index] + 180.0f), 360.0);
          } else {
            values[parameter][realLon][realLat] = (float) (fileValues[index] * scale);
          }
        }

        index++;
      }	
    }
  }

  public WeatherFrame(WeatherCube owner, Date datetime) {
    this.owner = owner;
    this.datetime = datetime;
    int numParameters = owner.getParameters();
    int lonPoints = owner.lonN;
    int latPoints = owner.latN;

    // Every cell starts as NaN, so a cell that setValues never fills reads as no data.
    this.values = new float[numParameters][lonPoints][latPoints];

    for (int i = 0; i < owner.getParameters(); i++) {
      for (int j = 0; j < owner.lonN; j++) {
        for (int k = 0; k < owner.latN; k++) {
          this.values[i][j][k] = Float.NaN;
        }
      }
    }
  }
}
