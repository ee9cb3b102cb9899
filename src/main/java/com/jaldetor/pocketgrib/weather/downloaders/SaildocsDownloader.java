package com.jaldetor.pocketgrib.weather.downloaders;

import android.net.Uri;
import android.util.Log;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Downloads a SaildocsRequest from the Saildocs service, sent in Saildocs' own request form
 * ("GFS:45N,35N,10W,5E|1,1|0,6..48|WIND,PRMSL"). WebDownloader does the HTTP part and expands the
 * bzip2 answer.
 */
public class SaildocsDownloader extends WebDownloader {
	private static final String TAG = "SaildocsDownloader";

	/**
	 * Default of the "saildocsUrl" setting; the request form is appended URL-encoded.
	 */
	public static final String SAILDOCS_URL = "http://saildocs.example/?send=";
	public static final int SAILDOCS_MAXIMUM_DOWNLOAD_SIZE = 2000000;

	/**
	 * The Saildocs models are global.
	 */
	static float MODEL_SAILDOCS_TOP_LAT = 90;
	static float MODEL_SAILDOCS_BOTTOM_LAT = -90;
	static float MODEL_SAILDOCS_LEFT_LON = -180;
	static float MODEL_SAILDOCS_RIGHT_LON = 180;

	/**
	 * Saildocs parameter names by bit of SaildocsRequest.parameters, lowest bit first.
	 */
	private static final String[] SAILDOCS_PARAMETERS = { "WIND", "PRMSL", "RAIN", "AIRTMP", "RH", "CAPE", "HTSGW", "WVDIR", "WVPER", "CURRENT", "CLOUDS", "HGT" };

	private SaildocsRequest request;

	@Override
	public void downloadRequest(WeatherRequest downloadRequest, WeatherDownloaderDelegate delegate) {
		this.request = (SaildocsRequest) downloadRequest;

		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(2);
		f.setGroupingUsed(false);
		StringBuilder send = new StringBuilder(WeatherUtils.GRIB_MODEL_SHORT_DESC[request.gribModel]);
		send.append(":" + f.format(Math.abs(request.topLatitude)) + (request.topLatitude < 0 ? "S" : "N"));
		send.append("," + f.format(Math.abs(request.bottomLatitude)) + (request.bottomLatitude < 0 ? "S" : "N"));
		send.append("," + f.format(Math.abs(request.leftLongitude)) + (request.leftLongitude < 0 ? "W" : "E"));
		send.append("," + f.format(Math.abs(request.rightLongitude)) + (request.rightLongitude < 0 ? "W" : "E"));
		send.append("|" + f.format(request.forecastResolution) + "," + f.format(request.forecastResolution));
		// Hours 0 to forecastDays*24 every forecastInterval, e.g. "0,6..48"
		send.append("|0," + request.forecastInterval + ".." + request.forecastDays * 24 + "|");
		for (int i = 0; i < SAILDOCS_PARAMETERS.length; i++) {
			if ((request.parameters & (1 << i)) > 0) {
				send.append(SAILDOCS_PARAMETERS[i] + ",");
			}
		}
		send.deleteCharAt(send.length() - 1);

		Log.d(TAG, "Request: " + send);
		super.downloadRequest(new WebRequest(Settings.getInstance().saildocsUrl + Uri.encode(send.toString())), delegate);
	}

	@Override
	public WeatherRequest getRequest() {
		return request;
	}

	/**********************************************************************
	 * Estimate the size of the file to be downloaded in bytes
	 */
	public static int estimatedDownloadSizeForRegion(CoordinateRegion region) {
		return estimatedDownloadSizeForRegion(region.center.latitude + region.span.latitudeDelta / 2,
				region.center.latitude - region.span.latitudeDelta / 2,
				region.center.longitude - region.span.longitudeDelta / 2,
				region.center.longitude + region.span.longitudeDelta / 2);
	}

	/**
	 * As GribServerDownloader's estimate, from the current Settings, over the parameters Saildocs
	 * serves: 5 bytes per grid point and period for wind, 2 for each other field (rain has no hour
	 * 0), waves on a 1.25 degree grid and currents every 4 hours, scaled by 0.6.
	 */
	static int estimatedDownloadSizeForRegion(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude) {
		Settings settings = Settings.getInstance();

		double top = Math.ceil(topLatitude / settings.forecastResolution) * settings.forecastResolution;
		double bottom = Math.floor(bottomLatitude / settings.forecastResolution) * settings.forecastResolution;
		double left = Math.floor(leftLongitude / settings.forecastResolution) * settings.forecastResolution;
		double right = Math.ceil(rightLongitude / settings.forecastResolution) * settings.forecastResolution;
		// SaildocsRequest normalizes longitudes, so an area across 180 has right < left
		double lonSpan = right < left ? right + 360 - left : right - left;

		int periods = settings.forecastDays * 24 / settings.forecastInterval;
		int w = settings.downloadWeather;
		int bytesPerPoint = ((w & Weather.WeatherTypeWind) > 0 ? 5 : 0) * (periods + 1) + ((w & Weather.WeatherTypePrecipitation) > 0 ? 2 : 0) * periods
				+ 2 * Integer.bitCount(w & (Weather.WeatherTypePressure | Weather.WeatherTypeAirTemperature | Weather.WeatherTypeCloudCover | Weather.WeatherTypeRelativeHumidity | Weather.WeatherTypeCAPE | Weather.WeatherTypeGeopotentialHeight)) * (periods + 1);

		double area = (top - bottom) * lonSpan;
		double size = bytesPerPoint * ((top - bottom) / settings.forecastResolution + 1) * (lonSpan / settings.forecastResolution + 1)
				+ ((w & Weather.WeatherTypeWaves) > 0 ? periods * 6 * (area / 1.25 + 1) : 0)
				+ ((w & Weather.WeatherTypeCurrent) > 0 ? settings.forecastDays * 24 / 4 * 3 * (area + 1) : 0);

		return (int) Math.floor(size * 0.6f);
	}
}
