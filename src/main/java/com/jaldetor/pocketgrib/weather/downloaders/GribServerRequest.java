/*
 * Builds the query for the GRIB server from a map region and the download settings, then checks
 * that the request can be served. The constructor snaps the region outward to the forecast grid,
 * copies the forecast settings, turns the waves setting into parameter bits and rejects the
 * request if it is too large, misses the model area or has no parameters. readExternal and
 * writeExternal store the same fields in the same fixed order, so a saved request can be read
 * back.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/******************************************************************************************
 * GribServerRequest
 *
 * Holds conditions parameters and configuration in a format suitable to send to a GribServerDownloader
 * to retrieve data.
 */

public class GribServerRequest implements WeatherDownloader.WeatherRequest, Serializable {
	/**
	 * Stays 0 unless the settings pick the WW3MED model.
	 */
	int gribModel;
	/**
	 * Bit mask of the GRIBSERVER_PARAM values 1, 2 and 4; the downloader adds HTSGW, WVDIR or
	 * WVPER to the query for each bit that is set.
	 */
	int parameters;
	int forecastDays;
	int forecastInterval;
	double forecastResolution;
	
	double topLatitude;
	double bottomLatitude;
	double leftLongitude;
	double rightLongitude;

	
	/**
	 * Leaves every field zero, for readExternal to fill in.
	 */
	public GribServerRequest() { }
	
	/**********************************************************************
	 * Set up a request to retrieve the specified region within specified bounds
	 */
	public GribServerRequest(CoordinateRegion region, Settings settings) throws WeatherDownloader.InvalidWeatherRequestException {
		if (settings.gribModel == GribServerDownloader.GRIBSERVER_GRIB_MODEL_WW3MED) {
			this.gribModel = GribServerDownloader.GRIBSERVER_GRIB_MODEL_WW3MED;
		}
			
        // Round outward to the forecast grid (on each edge).
		this.topLatitude = Math.min(Math.ceil((region.center.latitude+region.span.latitudeDelta/2)/settings.forecastResolution)*settings.forecastResolution,90);
		this.bottomLatitude = Math.max(Math.floor((region.center.latitude-region.span.latitudeDelta/2)/settings.forecastResolution)*settings.forecastResolution,-90);
		this.leftLongitude = Math.max(Math.floor((region.center.longitude-region.span.longitudeDelta/2)/settings.forecastResolution)*settings.forecastResolution,-180); 
		this.rightLongitude = Math.min(Math.ceil((region.center.longitude+region.span.longitudeDelta/2)/settings.forecastResolution)*settings.forecastResolution,180);

		this.forecastResolution = settings.forecastResolution;
		this.forecastDays = settings.forecastDays;
		this.forecastInterval = settings.forecastInterval;

		// The waves bit of downloadWeather turns on all three wave parameters (value 7). Without it
		// parameters stays 0 and the check below throws.
		if (settings.gribModel == GribServerDownloader.GRIBSERVER_GRIB_MODEL_WW3MED) {
			if ((settings.downloadWeather & Weather.WeatherTypeWaves)>0) {
				this.parameters = this.parameters | GribServerDownloader.GRIBSERVER_PARAM_HTSGW | GribServerDownloader.GRIBSERVER_PARAM_WVDIR | GribServerDownloader.GRIBSERVER_PARAM_WVPER;
			} 
		}
		
		// The estimate uses the Settings singleton rather than the settings argument, together
		// with the snapped edges. The checks run in order: size, then overlap, then parameters, so
		// only the first failure is reported.
		if (GribServerDownloader.estimatedDownloadSizeForRegion(this.topLatitude, this.bottomLatitude, this.leftLongitude, this.rightLongitude) > GribServerDownloader.GRIBSERVER_MAXIMUM_DOWNLOAD_SIZE) {
			throw new WeatherDownloader.InvalidWeatherRequestException("Download size too large (>2000kB). Try a smaller region, lower res, larger interval or less parameters.");
		}

		// Rejects the box only when it lies wholly outside latitudes 29–66 and longitudes -15–45;
		// any partial overlap passes.
		if (this.topLatitude < GribServerDownloader.MODEL_WW3MED_BOTTOM_LAT ||
		    this.bottomLatitude > GribServerDownloader.MODEL_WW3MED_TOP_LAT ||
		    this.leftLongitude > GribServerDownloader.MODEL_WW3MED_RIGHT_LON ||
		    this.rightLongitude < GribServerDownloader.MODEL_WW3MED_LEFT_LON) {
			throw new WeatherDownloader.InvalidWeatherRequestException("The area selected does not overlap with the model area. Change the area or use a different model");
		}

		if (this.parameters==0) {
			// An error. No parameters are set.
			throw new WeatherDownloader.InvalidWeatherRequestException("No parameters selected for model. Please select one or more parameters in download settings.");			
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// Reads four ints and then five doubles, in the same order as writeExternal; changing the
		// order in either method breaks reading stored requests.
		gribModel = in.readInt();
		parameters = in.readInt();
		forecastDays = in.readInt();
		forecastInterval = in.readInt();
		forecastResolution = in.readDouble();

		topLatitude = in.readDouble();
		bottomLatitude = in.readDouble();
		leftLongitude = in.readDouble();
		rightLongitude = in.readDouble();
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(gribModel);
		out.writeInt(parameters);
		out.writeInt(forecastDays);
		out.writeInt(forecastInterval);
		out.writeDouble(forecastResolution);
		
		out.writeDouble(topLatitude);
		out.writeDouble(bottomLatitude);
		out.writeDouble(leftLongitude);
		out.writeDouble(rightLongitude);
	}
	
	/**
	 * Read-only access for other classes; the downloader in this package reads the fields
	 * directly.
	 */
	public int getGribModel() { return gribModel; }
	public int getParameters() { return parameters; }
	public int getForecastDays() { return forecastDays; }
	public int getForecastInterval() { return forecastInterval; }
	public double getForecastResolution() { return forecastResolution; }

	public double getTopLatitude() { return topLatitude; }	
	public double getBottomLatitude() { return bottomLatitude; }
	public double getLeftLongitude() { return leftLongitude; }
	public double getRightLongitude() { return rightLongitude; }
}
