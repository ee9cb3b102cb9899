package com.jaldetor.pocketgrib.weather.downloaders;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jaldetor.pocketgrib.PocketGribApp;
import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.tools.bzip2.CBZip2InputStream;

public class GribServerDownloader extends WeatherDownloader {
	private static final String TAG = "GribServerDownloader";
	/**
	 * Hashed after the query, so changing it changes every signature.
	 */
	private static final String kPocketGribAgentKey = "PocketGrib/YOUR_AGENT_KEY";
	
	/**
	 * Bit flags for request.parameters; all three together give 7.
	 */
	public static final int GRIBSERVER_PARAM_HTSGW = 1;
	public static final int GRIBSERVER_PARAM_WVDIR = 2;
	public static final int GRIBSERVER_PARAM_WVPER = 4;

	public static final int GRIBSERVER_GRIB_MODEL_WW3MED = 5;

	/**
	 * Default of the "gribServerUrl" setting.
	 */
	public static final String GRIBSERVER_URL = "http://gribserver.example/?";
	public static final int GRIBSERVER_MAXIMUM_DOWNLOAD_SIZE = 2000000;

    private int estimatedBytesAvailable;
    private int totalBytesAvailable;
    private int totalBytesDownloaded;
    
    HttpURLConnection connection;
    private GribServerRequest request;

    /**
     * Coverage box of WW3MED, used by GribServerRequest to reject regions that miss it.
     */
    static float MODEL_WW3MED_TOP_LAT = 66;
	static float MODEL_WW3MED_BOTTOM_LAT = 29;
	static float MODEL_WW3MED_LEFT_LON = -15;
	static float MODEL_WW3MED_RIGHT_LON = 45;
	
    WeatherDownloaderDelegate delegate;
    private class DownloadWeather extends AsyncTask<String, Float, ByteArrayOutputStream> {

		Exception exception;

		// Given a URL, establishes an HttpUrlConnection and reads
		// the response body into a byte buffer, which it returns.
		private ByteArrayOutputStream downloadUrl(String myurl) throws IOException {
			InputStream is = null;

			try {
				URL url = new URL(myurl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(10000 /* milliseconds */);
				connection.setConnectTimeout(15000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				connection.connect();
				int response = connection.getResponseCode();
				// Any status outside 200–299 is reported to the delegate (by onPostExecute, on the
				// UI thread), and 404 gets a message about missing data for this model and location.
				if (response/100 != 2) {
					if (response == 404) {
						throw new IOException("No data exists for this weather model in the location you have requested");					
					} else {
						throw new IOException("HTTP error: "+response);						
					}
				}

				String type = connection.getHeaderField("Content-Type");
				// Check for "text/html;charset=utf-8" and split
				if (type != null && type.indexOf(";") != -1) {
					contentType = type.split(";")[0];
				} else if (type != null) {
					contentType = type;
				} else {
					contentType = null;
				}
                
                int thisDownloadTotal = connection.getContentLength();
                // getContentLength returns -1 when the server sends no length; 100000 bytes is
                // then used as the progress denominator.
                if (thisDownloadTotal == -1) {
                	thisDownloadTotal = 100000;
                }
                
				String contentDisposition = connection.getHeaderField("Content-Disposition");
				if (contentDisposition != null && contentDisposition.indexOf("attachment; filename=")!= -1) {
					fileName = contentDisposition.replace("attachment; filename=", "");
				} else {
					// Couldn't figure filename
					fileName = "WW3MED";
					
				}
				System.out.println(connection.getHeaderFields());
				Log.d("DEBUG_TAG", "Filename is: " + fileName);
				Log.d("DEBUG_TAG", "Content type is: " + contentType);

				// contentType is set here whatever the header said, so the header value only
				// reaches the log above. ".bz2" is also dropped from the name, e.g. "x.grb.bz2"
				// becomes "x.grb".
				if (fileName.contains(".bz2")) {
					// File is bzip2 compressed
					contentType = "application/x-bzip2";       				
					fileName = fileName.replace(".bz2", "");
				} else {
					// Default content
					contentType = "application/octet-stream";
				}

				is = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[4096];
				
				while ((nRead = is.read(data, 0, data.length)) > 0 && !isCancelled() && !stop) {
					System.out.println("Reading chunk: "+nRead);
					buffer.write(data, 0, nRead);
					System.out.println("Size: "+buffer.size());
					// Once the body outgrows the estimate, the total grows by one 4096-byte chunk.
					// Each read adds at most that much, so the fraction never passes 1. For
					// example, 102400 bytes read against 100000 makes the total 104096, about
					// 0.98.
					if (buffer.size() > thisDownloadTotal) {
						thisDownloadTotal = thisDownloadTotal+data.length;
					}
					publishProgress((float)buffer.size()/thisDownloadTotal );
				}
				
				return buffer;			

			} finally {
				connection = null;
				if (is != null) {
					is.close();
				} 
			}
		}

		// Downloads the given URL and decompresses the bzip2 payload.
		@Override
		protected  ByteArrayOutputStream doInBackground(String... urls) {
			ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
			ByteArrayOutputStream results = null;
			try {
				results = downloadUrl(urls[0]);
				// Decompress bz2 stream. Read chunk by chunk         				
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(results.toByteArray());
				bytesIn.skip(2);
				CBZip2InputStream bzIn = new CBZip2InputStream(bytesIn);
				byte[] decompressedChunk = new byte[4096];
				int size;
				// On cancellation AsyncTask calls onCancelled instead of onPostExecute, so partly
				// decompressed data is never delivered.
				while((size = bzIn.read(decompressedChunk)) != -1 && !isCancelled()) {
					decompressed.write(decompressedChunk, 0, size);
				}
				bytesIn.close();
				bzIn.close();
				return decompressed;
			} catch (IOException e) {
				exception = e;
				return null;
			} finally {
				if (results != null) {
					try {
						results.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// onPostExecute passes the result or the error to the delegate, or nothing after requestStop.
		@Override
		protected void onPostExecute(ByteArrayOutputStream results) {
			if (stop) return;
			if (exception == null) {
				if (results != null) {
					System.out.println("onPostExecute bytes: "+results.size());
					delegate.downloaderDidFinishDownloadingData(GribServerDownloader.this, results.toByteArray());
				} else {
					System.out.println("Error. Results is null");	
				}
			} else {
				delegate.downloaderDidFailWithMessage(exception.getMessage());
			}
		}
		
		@Override
		protected void onProgressUpdate(Float... values) {
			// Forward the download fraction to the delegate
			delegate.downloaderDidUpdateProgress(values[0], "Downloading", "");
		}        

    }

	@Override
	public void downloadRequest(WeatherRequest downloadRequest, WeatherDownloaderDelegate delegate) {
		this.request = (GribServerRequest)downloadRequest;
		// Default name only; downloadUrl replaces it from Content-Disposition or with "WW3MED".
		this.fileName = WeatherUtils.GRIB_MODEL_SHORT_DESC[request.gribModel];
		this.delegate = delegate;
        totalBytesAvailable = 0;
        totalBytesDownloaded = 0;
        
		// Returns before any URL is built, so nothing is requested.
		if (!PocketGribApp.isNetworkAvailable()) {
			delegate.downloaderDidFailWithMessage("Internet connection not currently available.");
			return;
		}
		StringBuffer requestUrl = new StringBuffer();

		 
		// For any other model the query opens with "&lat2=".
		if (request.gribModel == GRIBSERVER_GRIB_MODEL_WW3MED) {
			requestUrl.append("model=WW3MED");
		}

		// Rounds each edge outward to the grid and clamps to the globe. At 0.5 resolution a top of
		// 45.2 becomes 45.5 and a bottom of 44.7 becomes 44.5.
		double topLat = Math.min(Math.ceil(request.topLatitude/request.forecastResolution)*request.forecastResolution,90);
		double bottomLat = Math.max(Math.floor(request.bottomLatitude/request.forecastResolution)*request.forecastResolution,-90);
		double leftLon = Math.max(Math.floor(request.leftLongitude/request.forecastResolution)*request.forecastResolution,-180);
		double rightLon = Math.min(Math.ceil(request.rightLongitude/request.forecastResolution)*request.forecastResolution,180);

		// Locale.US keeps '.' as the decimal point whatever the device locale. Two fraction digits
		// keep a resolution of 0.25 and its grid edges such as 45.25 exact.
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(2);
		requestUrl.append("&lat2="+f.format(topLat));
		requestUrl.append("&lat1="+f.format(bottomLat));
		requestUrl.append("&lon1="+f.format(leftLon));
		requestUrl.append("&lon2="+f.format(rightLon));
		
		requestUrl.append("&latRes=");
		requestUrl.append(f.format(request.forecastResolution));
		requestUrl.append("&lonRes=");
		requestUrl.append(f.format(request.forecastResolution));
				
		/* Periods are listed explicitly at the requested interval. */
		requestUrl.append("&periods=");
		int i =0;
		// Lists hours from 0 up to the first value at or past forecastDays*24, then appends that
		// value. 2 days at 6 hours gives "0,6,...,42,48", while 1 day at 5 hours ends at 25.
		// forecastInterval must be positive or the loop never ends.
		for (i=0; i<request.forecastDays*24; i += request.forecastInterval) {
			requestUrl.append(i);
			requestUrl.append(",");
		}
		requestUrl.append(i);
		
		requestUrl.append("&params=");
		if ((request.parameters & GRIBSERVER_PARAM_HTSGW)>0) {
		 	requestUrl.append("HTSGW,");
		}
		if ((request.parameters & GRIBSERVER_PARAM_WVDIR)>0) {
		    requestUrl.append("WVDIR,");	    	
		}
		if ((request.parameters & GRIBSERVER_PARAM_WVPER)>0) {
		    requestUrl.append("WVPER,");	    	
		}
		// Drops the trailing comma; with no parameter bit set it drops the "=" of "&params="
		// instead.
		requestUrl.deleteCharAt(requestUrl.length()-1);
 
		 
		/* Sign the request with the first 5 bytes of an MD5 over the query and the agent key */
		String signature = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The hash covers only the query, not the server address, then a space and the agent key.
			// Any change to parameter order or number formatting therefore changes the signature.
			// Five digest bytes become ten hex digits, and %02x prints a negative byte as its two
			// unsigned digits.
			byte[] sigData = md.digest((requestUrl+" "+kPocketGribAgentKey).getBytes("UTF8"));
			StringBuilder hexStr = new StringBuilder();
			for (int j=0; j<5; j++) {
				String hex = String.format("%1$02x", sigData[j]);
				hexStr.append(hex);			    
			}
			signature = hexStr.toString();
		} catch (NoSuchAlgorithmException e) {}
		  catch (UnsupportedEncodingException e) {}
		  
		Log.d(TAG, "URL: "+Settings.getInstance().gribServerUrl+requestUrl.toString()+"&5="+Uri.encode(signature));
		String url = Settings.getInstance().gribServerUrl+requestUrl.toString()+"&5="+signature;
		
		estimatedBytesAvailable = estimatedDownloadSizeForRegion(request.topLatitude, request.bottomLatitude, request.leftLongitude, request.rightLongitude);
		delegate.downloaderDidUpdateProgress(0, "Requesting GRIB", "");
		new DownloadWeather().execute(url);
	}
	
	boolean isReceiving() {
		return connection != null;
	}

	@Override
	public WeatherRequest getRequest() {
		return request;
	}

    /**********************************************************************
     * Estimate the size of the file to be downloaded in bytes
     */
    static int estimatedDownloadSizeForRegion(CoordinateRegion region) {
    	// Each edge is the center plus or minus half the span.
    	return estimatedDownloadSizeForRegion(region.center.latitude+region.span.latitudeDelta/2, 
    										  region.center.latitude-region.span.latitudeDelta/2, 
    										  region.center.longitude-region.span.longitudeDelta/2, 
    										  region.center.longitude+region.span.longitudeDelta/2);
    }
    
    /**
     * Reads resolution, days, interval and downloadWeather bits from current Settings, not from a
     * request. Each grid term is 2 bytes per point per period (5 for wind). Periods are
     * forecastDays*24/forecastInterval in integer division, plus one except for precipitation.
     * Example: resolution 1, a 10 by 10 degree box, only pressure, 2 days at 6 hours gives 18 bytes
     * × 11 × 11 points = 2178, returned as 1306.
     */
    static int estimatedDownloadSizeForRegion(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude) {
      	Settings settings = Settings.getInstance();

    	// Round outward to the forecast grid (on each edge).
    	double top = Math.ceil(topLatitude/settings.forecastResolution)*settings.forecastResolution;
    	double bottom = Math.floor(bottomLatitude/settings.forecastResolution)*settings.forecastResolution; 
    	double left = Math.floor(leftLongitude/settings.forecastResolution)*settings.forecastResolution;
    	double right = Math.ceil(rightLongitude/settings.forecastResolution)*settings.forecastResolution;
    	
    	/* Calculate approximate bytes per point on grid for each parameter */
    	int bytesPerPoint = 
    				2*((settings.downloadWeather & Weather.WeatherTypePrecipitation)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval) + 
    				2*((settings.downloadWeather & Weather.WeatherTypePressure)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval+1) + 
        			2*((settings.downloadWeather & Weather.WeatherTypeAirTemperature)>0 ? 1 : 0) *
        			(settings.forecastDays*24/settings.forecastInterval+1) + 
    				2*((settings.downloadWeather & Weather.WeatherTypeCloudCover)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval+1) + 
    				2*((settings.downloadWeather & Weather.WeatherTypeRelativeHumidity)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval+1) + 
    				2*((settings.downloadWeather & Weather.WeatherTypeCAPE)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval+1) +
    				5*((settings.downloadWeather & Weather.WeatherTypeWind)>0 ? 1 : 0) *
    				(settings.forecastDays*24/settings.forecastInterval+1);
    		
    	// Area is in square degrees. Waves (three parameters, 6 bytes a period) scale with the grid
    	// points at the resolution; currents scale with the area and always assume a 4-hour step.
    	double area = (top-bottom)/1.0*(right-left);
    	double size = 
    			bytesPerPoint * ((top-bottom)/settings.forecastResolution+1) *
    			 		((right-left)/settings.forecastResolution+1) +
    			((settings.downloadWeather & Weather.WeatherTypeWaves)>0 ? 1 : 0) *
                 settings.forecastDays*24/settings.forecastInterval*6 *
                 ((top-bottom)/settings.forecastResolution+1)*((right-left)/settings.forecastResolution+1) +
    			((settings.downloadWeather & Weather.WeatherTypeCurrent)>0 ? 1 : 0) *
                 settings.forecastDays*24/4*3 *
                 (area/1.0+1);
    	
    	/* Scale the estimate down by a fixed factor */
		return (int)Math.floor(size*0.6f);
    }
}
