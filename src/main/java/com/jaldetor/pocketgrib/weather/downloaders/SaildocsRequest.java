/*
 * Builds and carries one Saildocs GRIB request. The constructor turns a map region and the user's
 * settings into a model choice, a grid-aligned bounding box, forecast timing and a parameter
 * bitmask, then validates the result. Validation checks three things in a fixed order: an
 * oversized download estimate, a box outside the Saildocs model limits, and an empty parameter
 * mask. Only the first failure is thrown, as InvalidWeatherRequestException. Instances can also be
 * written out and read back through the Externalizable methods, which restore the fields directly
 * without running that validation again.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SaildocsRequest implements WeatherDownloader.WeatherRequest
{
	/**
	 * Holds one of the Settings GRIB_MODEL constants, or stays 0 if settings.gribModel matches
	 * none of the five checks in the constructor.
	 */
	int gribModel;
	double topLatitude;
	double bottomLatitude;
	double leftLongitude;
	double rightLongitude;
	double forecastResolution;
	int forecastDays;
	int forecastInterval;
	/**
	 * A bitmask that the constructor only ever ORs into, starting from the int default of 0.
	 */
	int parameters;
	
	/**
	 * Externalizable deserialization needs a public no-argument constructor; it creates the object
	 * and then calls readExternal.
	 */
	public SaildocsRequest() {}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException
	{
		// The read order must match writeExternal exactly, four ints then five doubles, so a field
		// added to one method must be added to the other at the same position.
		this.gribModel = in.readInt();
		this.parameters = in.readInt();
		this.forecastDays = in.readInt();
		this.forecastInterval = in.readInt();
		this.forecastResolution = in.readDouble();
		this.topLatitude = in.readDouble();
		this.bottomLatitude = in.readDouble();
		this.leftLongitude = in.readDouble();
		this.rightLongitude = in.readDouble();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(this.gribModel);
		out.writeInt(this.parameters);
		out.writeInt(this.forecastDays);
		out.writeInt(this.forecastInterval);
		out.writeDouble(this.forecastResolution);
		out.writeDouble(this.topLatitude);
		out.writeDouble(this.bottomLatitude);
		out.writeDouble(this.leftLongitude);
		out.writeDouble(this.rightLongitude);
	}
	
	
	
	/**
	 * Throws InvalidWeatherRequestException rather than returning a partly valid request, so
	 * callers get either a checked request or an error message for the user.
	 */
	public SaildocsRequest(CoordinateRegion region, Settings settings) throws WeatherDownloader.InvalidWeatherRequestException
	{
		// Set the model to download for this request
		if (settings.gribModel == Settings.GRIB_MODEL_RTOFS) this.gribModel = Settings.GRIB_MODEL_RTOFS;
		else if (settings.gribModel == Settings.GRIB_MODEL_COAMPS) this.gribModel = Settings.GRIB_MODEL_COAMPS;
		else if (settings.gribModel == Settings.GRIB_MODEL_NOGAPS) this.gribModel = Settings.GRIB_MODEL_NOGAPS;
		else if (settings.gribModel == Settings.GRIB_MODEL_GFS)
		{
			// GFS is kept only when downloadWeather shares at least one bit with the mask 0x2ef;
			// otherwise the request silently switches to WW3.
			if ((settings.downloadWeather & 0x2ef) > 0) this.gribModel = Settings.GRIB_MODEL_GFS;
			else this.gribModel = Settings.GRIB_MODEL_WW3;
		}
		else if (settings.gribModel == Settings.GRIB_MODEL_WW3)  this.gribModel = Settings.GRIB_MODEL_WW3;
		
	
		// Round top, bottom latitude and left, right longitude outwards to a multiple of forecastResolution
		this.topLatitude = Math.min(Math.ceil((region.center.latitude + region.span.latitudeDelta / 2) / settings.forecastResolution) * settings.forecastResolution, 90); 
		// Example with resolution 0.5, center latitude 10.3 and delta 2: top is ceil(11.3 / 0.5) *
		// 0.5 = 11.5 and bottom is floor(9.3 / 0.5) * 0.5 = 9.0, so the box only grows. The
		// results are then clamped to the range -90 to 90.
		this.bottomLatitude = Math.max( Math.floor((region.center.latitude - region.span.latitudeDelta / 2) / settings.forecastResolution) * settings.forecastResolution, -90);
		// Longitudes are rounded outwards the same way but are not clamped; instead the rounded
		// values go through MathUtils.normalizeLongitude.
		this.leftLongitude = MathUtils.normalizeLongitude( Math.floor((region.center.longitude - region.span.longitudeDelta / 2) / settings.forecastResolution ) * settings.forecastResolution  );
		this.rightLongitude = MathUtils.normalizeLongitude( Math.ceil((region.center.longitude + region.span.longitudeDelta / 2) / settings.forecastResolution ) * settings.forecastResolution  );
		
		
		// Set Forecast Days, Interval and Resolution
		this.forecastResolution = settings.forecastResolution;
		this.forecastDays = settings.forecastDays;
		this.forecastInterval = settings.forecastInterval;
		
		// Set parameters
		if (settings.gribModel == Settings.GRIB_MODEL_RTOFS)
		{
			// Each selected weather type sets its own bits, and unselected types leave their bits
			// clear, so the mask depends only on downloadWeather and the model.
			if ((settings.downloadWeather & Weather.WeatherTypeCurrent) > 0) this.parameters |= 0x200;
		}
		else
			if (settings.gribModel == Settings.GRIB_MODEL_GFS)
		{
			if (((settings.downloadWeather & Weather.WeatherTypePressure) > 0)) this.parameters |= 2;
			if (((settings.downloadWeather & Weather.WeatherTypeWind) > 0)) this.parameters  |= 1;
			if (((settings.downloadWeather & Weather.WeatherTypePrecipitation) > 0)) this.parameters  |= 4;
			if (((settings.downloadWeather & Weather.WeatherTypeAirTemperature) > 0)) this.parameters  |= 8;
			if (((settings.downloadWeather & Weather.WeatherTypeCloudCover) > 0)) this.parameters  |= 0x400;
			if (((settings.downloadWeather & Weather.WeatherTypeRelativeHumidity) > 0)) this.parameters  |= 0x10;
			if (((settings.downloadWeather & Weather.WeatherTypeCAPE) > 0)) this.parameters  |= 0x20;
			if (((settings.downloadWeather & Weather.WeatherTypeGeopotentialHeight) > 0)) this.parameters  |= 0x800;
			
			
			// Selecting waves sets three bits at once.
			if (((settings.downloadWeather & Weather.WeatherTypeWaves) > 0))
			{
				this.parameters  |= 0x40;
				this.parameters  |= 0x80;
				this.parameters  |= 0x100;
			}
		}
		else if (settings.gribModel == Settings.GRIB_MODEL_COAMPS || settings.gribModel == Settings.GRIB_MODEL_NOGAPS)
		{
			// COAMPS and NOGAPS keep only the wind and pressure bits.
			if (((settings.downloadWeather & Weather.WeatherTypePressure) > 0)) this.parameters |= 2;
			if (((settings.downloadWeather & Weather.WeatherTypeWind) > 0)) this.parameters |= 1;
		}
		else if (settings.gribModel == Settings.GRIB_MODEL_WW3)
		{
			// WW3 maps only wind and waves; any other selected types add nothing.
			if ((settings.downloadWeather & Weather.WeatherTypeWind) > 0) this.parameters |= 1;
			if (((settings.downloadWeather & Weather.WeatherTypeWaves) > 0))
			{
				this.parameters  |= 0x40;
				this.parameters  |= 0x80;
				this.parameters  |= 0x100;
			}
		}
		
		
		// Ensure we don't ask for too much
		int downloadSizeEstimate = SaildocsDownloader.estimatedDownloadSizeForRegion(this.topLatitude, this.bottomLatitude, this.leftLongitude, this.rightLongitude);
		// The estimate is computed only from the four rounded bounds passed here.
		if (downloadSizeEstimate > SaildocsDownloader.SAILDOCS_MAXIMUM_DOWNLOAD_SIZE)
		{
			// The limit is shown in kB by integer division by 1000.
			throw new WeatherDownloader.InvalidWeatherRequestException("Download size too large (>" + ( SaildocsDownloader.SAILDOCS_MAXIMUM_DOWNLOAD_SIZE / 1000 ) + "kB). Try a smaller region, lower res, larger interval or less parameters.");
		}
		else if (this.topLatitude < SaildocsDownloader.MODEL_SAILDOCS_BOTTOM_LAT 
				|| this.bottomLatitude > SaildocsDownloader.MODEL_SAILDOCS_TOP_LAT
				|| this.leftLongitude > SaildocsDownloader.MODEL_SAILDOCS_RIGHT_LON
				|| this.rightLongitude < SaildocsDownloader.MODEL_SAILDOCS_LEFT_LON)
		{
			// The box is rejected only when it lies wholly outside the model area; partial overlap
			// passes.
			throw new WeatherDownloader.InvalidWeatherRequestException("The area selected does not overlap with the model area. Change the area or use a different model");
		}
		else if (this.parameters == 0)
		{
			// Reaching this check with 0 means none of the selected types map to the model. For
			// example, RTOFS without current selected gives 0, and so does a model that matched no
			// branch.
			throw new WeatherDownloader.InvalidWeatherRequestException("No parameters selected for model. Please select one or more parameters in download settings.");
		}
		
	}
	
	
	public double getBottomLatitude() {
		return bottomLatitude;
	}

	public int getForecastDays() {
		return forecastDays;
	}

	public int getForecastInterval() {
		return forecastInterval;
	}

	public double getForecastResolution() {
		return forecastResolution;
	}

	public int getGribModel() {
		return gribModel;
	}

	public double getLeftLongitude() {
		return leftLongitude;
	}

	public int getParameters() {
		return parameters;
	}

	public double getRightLongitude() {
		return rightLongitude;
	}

	public double getTopLatitude() {
		return topLatitude;
	}

}
