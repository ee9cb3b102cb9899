/*
 * Turns GRIB files on disk into weather cubes and file summaries. getGribInfo reads only the first
 * message of a file to build a GribInfo, and caches it by path in a static map shared by all
 * callers; lookupModelName turns that message's centre and process ids into a model label.
 * loadGrib walks every record and sorts each one by its parameter type into one of ten local
 * cubes, checking for a stop request and reporting progress through the delegate after each
 * record. Only after the whole file has been read does it hand all cubes to the WeatherManager,
 * and then it trims frames in the free version. deleteGribFiles prunes old files from a folder.
 */
package com.jaldetor.pocketgrib.grib;

import android.util.Log;

import com.jaldetor.pocketgrib.GribFilter;
import com.jaldetor.pocketgrib.PocketGribApp;
import com.jaldetor.pocketgrib.weather.CapeCube;
import com.jaldetor.pocketgrib.weather.CloudCoverCube;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.GeopotentialHeightCube;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.RelHumidityCube;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherFrame;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import p3.GribFile;
import p3.GribMessage;
import p3.GribRecord;
import p3.GridSection;
import p3.NoValidGribException;
import p3.NotSupportedException;
import p3.ProductDefinition;

/**
 * GribManager reads GRIB files and loads their data into weather cubes.
 *
 */

public class GribManager {
	private final static String TAG = "GribManager";
	
	/**
	 * Keyed by the path string exactly as passed in. This class adds entries and never removes
	 * them, so a file rewritten at the same path keeps returning its first summary, including a
	 * failed one.
	 */
	private static HashMap<String,GribInfo> gribInfoCache = new HashMap<String, GribInfo>();
	
	/**
	 * Defines delegate which needs to conform to this interface
	 *
	 */
	public interface WeatherRequesterDelegate {
		/**
		 * loadGrib calls shouldStop and then didProgress once per record. It ends with
		 * didFailWithMessage for the four caught read errors, with didFinishLoading on success,
		 * and with neither when a stop is requested.
		 */
		public boolean shouldStop();
		public void didProgress(float status);
		public void didFinishLoading();
		public void didFailWithMessage(String message);
	}
	
	/**
	 * Returns the cached summary for a path and builds it on first request. File date and size are
	 * filled before parsing, so even an unreadable file gets them, but isValid becomes true only
	 * when the file parses and holds at least one message.
	 */
	public static GribInfo getGribInfo(String path){
		GribInfo info = gribInfoCache.get(path);
		
		if(info == null){
			info = new GribInfo();
			info.isValid = false;
			File f = new File(path);
			
			try{
				info.filePath = path;
				info.fileDateModified = new Date(f.lastModified());
				info.fileSize = f.length();
				// Only the first message is read, so the model, reference time, version and region
				// are taken from it alone.
				GribFile file = new GribFile(path,true);
				if(file.getMessageCount() > 0){
					GribMessage message = file.getMessages()[0];
					info.referenceDate = message.getIdentification().getReferenceTime().getTime();
					info.model = GribManager.lookupModelName(
							message.getIdentification().getCentre(), 
							message.getIdentification().getProcessId());
					info.version = message.getIndicator().getVersion();
					// The region is set only for grid types 0 and 10; any other type leaves it
					// null while the info can still be valid.
					if(message.getGrid().getGridType() == 0 || message.getGrid().getGridType() == 10){
	                	GridSection gs = message.getGrid();
	                	info.region = new CoordinateRegion(
	                			new LocationCoordinate2D(gs.getLon1(), gs.getLat1()),
	                			new LocationCoordinate2D(gs.getLon2(), gs.getLat2())
	                	);
	                }
					info.isValid = true;
				}
			}catch(IOException ex){
				
			}catch(NotSupportedException ex){
				
			}catch(NoValidGribException ex){
				
			}
			// The info is stored whether parsing succeeded or not, so a bad file is not parsed
			// again on later calls.
			gribInfoCache.put(path,info);
		}
		return info;
	}
	
	/**
	 * Reads in a grib file from a file and creates corresponding cubes for use in drawing a layer
	 * @param path: Path of the file to read into memory
	 * @param weatherManager: Reference to the weatherManager to set the data to
	 * @param delegate: Reference to delegate conforming to WeatherRequesterDelegate interface
	 */
	public static void loadGrib(String path, WeatherManager weatherManager, WeatherRequesterDelegate delegate) {
		Calendar calendar = Calendar.getInstance();
		Date start = calendar.getTime();
		
		//----- Localize the data arrays. They will be assembled in the local
		//----- variables and assigned to the weather manager at the end of the
		//----- method.
		WindCube windCube = null;
		WaveCube waveCube = null;
		PressureCube pressureCube = null;
		PrecipitationCube precipCube = null;
		TemperatureCube airTempCube = null;
		CapeCube capeCube = null;
		RelHumidityCube relHumidityCube = null;
		CloudCoverCube cloudCoverCube = null;
		GeopotentialHeightCube geopotentialHeightCube = null;
		CurrentCube currentCube = null;
		
		//----- Process the weather grib file.
		try {
			// Messages are numbered from 1, so the loop runs up to and including getMessageCount.
			GribFile file = new GribFile(path);
			for (int i = 1; i <= file.getMessageCount(); i++) {
				if (i % 10 == 0) {
					Log.d(TAG, "Retrieving record " + i);
				}				
				GribRecord record = file.getRecord(i);
				record.load();
				GridSection gridSection = record.getGrid();
				ProductDefinition productDef = record.getProductDefinition();		
				// A non-zero grid type is only reported; the record is still treated as a regular
				// lat/lon grid below.
				if (gridSection.getGridType() != 0)
					System.err.println("Only lat/lon grids supported");

				//----- Retrieve grid settings.
				int lonPoints = gridSection.getNx(); 
				int latPoints = gridSection.getNy();                
				double swLatitude = gridSection.getLat1();
				double neLatitude = gridSection.getLat2();
				double swLongitude = gridSection.getLon1();
				double neLongitude = gridSection.getLon2();
				// Handles an east corner that is numerically below the west one. For example, sw
				// 350 and ne 10 becomes ne 370, so neLongitude - swLongitude is a positive
				// 20-degree span.
				if (swLongitude > neLongitude)
					neLongitude += 360;
				// Equal corners are read as a full circle: sw 0 and ne 0 makes sw -360, giving a
				// 360-degree span.
				if (swLongitude == neLongitude)
					swLongitude = neLongitude - 360;
				double xRes = gridSection.getDx();
				double yRes = gridSection.getDy();
				
				// The signs of Dx and Dy give the scan direction passed to each setValues call;
				// the cubes themselves get only the absolute resolutions below.
				boolean isLatitudeIncreasing = yRes > 0 ? true : false;
				boolean isLongitudeIncreasing = xRes > 0 ? true : false;
				
				// The cube origin is the west longitude and the larger of the two corner
				// latitudes, whichever corner the grid starts from.
				double northern = swLatitude > neLatitude ? swLatitude : neLatitude;
				
				double lonResolution = Math.abs(xRes);
				double latResolution = Math.abs(yRes);
				
				// This is the span from the first point to the last, e.g. 0.5-degree steps over
				// 721 points give 360 degrees.
				double lonRange = lonResolution * (lonPoints - 1);
				double latRange = latResolution * (latPoints - 1);
				
				// Compares that span with the corner difference and only logs a mismatch; the cube
				// is still built from the point count and resolution.
				if (Math.abs(lonRange) - (neLongitude - swLongitude) != 0 || Math.abs(latRange) - Math.abs(neLatitude - swLatitude) != 0) {
					Log.d(TAG, "Difference between (Ni-1) * xres and lon diff: " + (Math.abs(lonRange) - (neLongitude - swLongitude)));
					Log.d(TAG, "Difference between (Nj-1) * xres and lat diff: " + (Math.abs(latRange) - Math.abs(neLatitude - swLatitude)));
				}

				DateFormat dateFormat = DateFormat.getDateTimeInstance();
				//----- Debug logging.
				if (productDef.getType().equalsIgnoreCase("TP")) {
					Log.d(TAG, "pds.getType():" + productDef.getType());
					Log.d(TAG, "pds.getGMTBaseTime():   "
							+ dateFormat.format(productDef.getBaseTime().getTime()));
					Log.d(TAG, "pds.getGMTForecastTime(): "
							+ dateFormat.format(productDef.getForecastTime().getTime()));
					Log.d(TAG, "pds.getGMTForecastTime2():"
							+ dateFormat.format(productDef.getForecastTime2().getTime()));
				}
				float[] values = record.getData();
				// Frames are keyed by each record's forecast time, not its base time.
				Date date = productDef.getForecastTime().getTime();

				//----- Add data layers.
				if (productDef.getType().equalsIgnoreCase("ugrd") || productDef.getType().equalsIgnoreCase("10U")) {
					// Each cube is created from the grid of the first record of its kind, and
					// later records of that kind are added to it without comparing grids.
					if (windCube == null)
						windCube = new WindCube("GFS", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					// The third argument selects the component, u or v, so both wind records fill one
					// cube.
					windCube.setValues(values, values.length, WindCube.PARAM_SPEED_U, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("vgrd") || productDef.getType().equalsIgnoreCase("10V")) {
					if (windCube == null)
						windCube = new WindCube("GFS", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					windCube.setValues(values, values.length, WindCube.PARAM_SPEED_V, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("prmsl")) {
					if (pressureCube == null)
						pressureCube = new PressureCube("GFS", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					// Scales by 0.01, so 101325 becomes 1013.25.
					pressureCube.setValues(values, values.length, PressureCube.PARAM_PRESSURE, date, 0.01, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("wvper") || productDef.getType().equalsIgnoreCase("mpww")
						|| productDef.getType().equalsIgnoreCase("swper") || productDef.getType().equalsIgnoreCase("mpps")
						|| productDef.getType().equalsIgnoreCase("perpw")) {
					// Five period names, five direction names and htsgw all feed one WaveCube,
					// kept apart by the parameter constant.
					if (waveCube == null)
						waveCube = new WaveCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					waveCube.setValues(values, values.length, WaveCube.PARAM_PERIOD, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("wvdir") || productDef.getType().equalsIgnoreCase("swdir")
						|| productDef.getType().equalsIgnoreCase("mdww") || productDef.getType().equalsIgnoreCase("mdps")
						|| productDef.getType().equalsIgnoreCase("mwd")) {
					if (waveCube == null)
						waveCube = new WaveCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					waveCube.setValues(values, values.length, WaveCube.PARAM_DIRECTION, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("htsgw")) {
					if (waveCube == null)
						waveCube = new WaveCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					waveCube.setValues(values, values.length, WaveCube.PARAM_HEIGHT, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("prate")) {
					if (precipCube == null)
						precipCube = new PrecipitationCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					// Multiplies by 3600, so a rate of 0.001 becomes 3.6.
					precipCube.setValues(values, values.length, PrecipitationCube.PARAM_PRECIPITATION, date, 3600.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("TP")) {				
					if (precipCube == null)
						precipCube = new PrecipitationCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					// When the second forecast time is not after the first, no span is known and a
					// fixed divisor of 6 is used.
					if (productDef.getForecastTime2().getTime().getTime() <= productDef.getForecastTime().getTime().getTime()) {
						double scale = 1000.0 / 6.0;
						precipCube.setValues(values, values.length, PrecipitationCube.PARAM_PRECIPITATION, date, scale, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
					} else {
						// Gives the span in whole hours, because the millisecond difference is
						// divided as a long: 6 hours gives 6, and 90 minutes gives 1. A 6-hour TP
						// record is then scaled by 1000/6, about 166.7.
						double dt = ( productDef.getForecastTime2().getTime().getTime() - productDef.getForecastTime().getTime().getTime() ) / ( 3600 * 1000);
						double scale = 1000 / dt;
						precipCube.setValues(values, values.length, PrecipitationCube.PARAM_PRECIPITATION, date, scale, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
					}
				} else if (productDef.getType().equalsIgnoreCase("APCP")) {
					if (precipCube == null)
						precipCube = new PrecipitationCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					double scale;
					if (productDef.getForecastTime2().getTime().getTime() <= productDef.getForecastTime().getTime().getTime()) {
						// Uses the same span logic as TP without the factor of 1000, so a 6-hour
						// span gives a scale of 1/6.
						scale = 1.0 / 6.0;
						precipCube.setValues(values, values.length, PrecipitationCube.PARAM_PRECIPITATION, date, scale, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
					}else {
						double dt = ( productDef.getForecastTime2().getTime().getTime() - productDef.getForecastTime().getTime().getTime() ) / ( 3600 * 1000);
						scale = 1 / dt;
						precipCube.setValues(values, values.length, PrecipitationCube.PARAM_PRECIPITATION, date, scale, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
					}
				} else if (productDef.getType().equalsIgnoreCase("tmp")) {
					if (airTempCube == null)
						airTempCube = new TemperatureCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					airTempCube.setValues(values, values.length, TemperatureCube.PARAM_TEMPERATURE, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("tcdc")) {
					if (cloudCoverCube == null)
						cloudCoverCube = new CloudCoverCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					cloudCoverCube.setValues(values, values.length, CloudCoverCube.PARAM_CLOUDCOVER, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("cape")) {
					if (capeCube == null)
						capeCube = new CapeCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					capeCube.setValues(values, values.length, CapeCube.PARAM_CAPE, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("rh")) {
					if (relHumidityCube == null)
						relHumidityCube = new RelHumidityCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					relHumidityCube.setValues(values, values.length, RelHumidityCube.PARAM_HUMIDITY, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("uogrd")) {
					// The u and v current records fill one CurrentCube, the same way the wind pair
					// fills one WindCube.
					if (currentCube == null)
						currentCube = new CurrentCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					currentCube.setValues(values, values.length, CurrentCube.PARAM_CURRENT_U, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else if (productDef.getType().equalsIgnoreCase("vogrd")) {
					if (currentCube == null)
						currentCube = new CurrentCube("", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					currentCube.setValues(values, values.length, CurrentCube.PARAM_CURRENT_V, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);					
				} else if (productDef.getType().equalsIgnoreCase("hgt")) {
					if (geopotentialHeightCube == null)
						geopotentialHeightCube = new GeopotentialHeightCube("GFS", swLongitude, northern, lonRange, latRange, lonResolution, latResolution, lonPoints, latPoints);
					geopotentialHeightCube.setValues(values, values.length, GeopotentialHeightCube.PARAM_500MB_HEIGHT, date, 1.0, 9.9999E24f, isLongitudeIncreasing, isLatitudeIncreasing);
				} else {
					// Unrecognized types are logged and skipped, but they still count toward
					// progress.
					Log.w(TAG, "Unknown parameter: " + productDef.getType());
				}
				//----- See if stop was requested.
				if (delegate.shouldStop()) return;
				
				//----- Report progress.
				delegate.didProgress((float) i / file.getMessageCount());
				Log.d(TAG, "Free Memory: " + Runtime.getRuntime().freeMemory());
			}
		} catch (FileNotFoundException e) {
			// Each read failure reports a message and returns before any cube reaches the
			// WeatherManager.
			delegate.didFailWithMessage("File not found");
			System.err.println("FileNotFoundException : " + e);
			return;
		} catch (IOException e) {
			delegate.didFailWithMessage("Problem reading file: " + path);
			System.err.println("IOException : " + e);
			return;
		} catch (NoValidGribException e) {
			delegate.didFailWithMessage("Invalid GRIB file. File may be corrupted or of unknown format.");
			System.err.println("NoValidGribException : " + e);
			return;
		} catch (NotSupportedException e) {
			delegate.didFailWithMessage("GRIB file version not supported");
			System.err.println("NotSupportedException : " + e);
			return;
		}

		Calendar endCalendar = Calendar.getInstance();
		Date end = endCalendar.getTime();
		
		//----- Assemble storage.
		weatherManager.setWindCube(windCube);
		weatherManager.setWaveCube(waveCube);
		weatherManager.setPressCube(pressureCube);
		weatherManager.setPrecipCube(precipCube);
		weatherManager.setAirTempCube(airTempCube);
		weatherManager.setCapeCube(capeCube);
		weatherManager.setRelHumidityCube(relHumidityCube);
		weatherManager.setCloudCoverCube(cloudCoverCube);
		weatherManager.setCurrentCube(currentCube);
		weatherManager.setGeopotentialHeightCube(geopotentialHeightCube);
		
	
		// In the free version, frames are kept up to two days after the manager's first forecast
		// time. Frames are dropped from the end while the last one is later than that cutoff,
		// which relies on each cube's frames being in time order.
		if(PocketGribApp.isFreeVersion()){
			Date cutoffDatetime = new Date(weatherManager.getFirstWeatherDatetime().getTime() + 172800000l); // 2 days after the first forecast time
			
			for(WeatherCube weatherCube : weatherManager.getWeatherCubes()) {
				ArrayList<WeatherFrame> frames = weatherCube.getFrames();
				
				while(frames.get(frames.size()-1).getDatetime().after(cutoffDatetime)){
					frames.remove(frames.size()-1);
				}
			}
		}	
		
		delegate.didFinishLoading();
	}
	
	/**
	 * Maps centre and process ids to a model label. For centres 7 and 58 the label also depends on
	 * the process id, and an unlisted process id there keeps "Unknown" with no log line.
	 */
	private static String lookupModelName(int centre, int processId){
		String model = "Unknown";

		switch (centre) {
			case 88:
				model = "Oslo";
				break;
			
			case 7: // US - NCEP
				switch (processId){
				case 88:
					model = "WW3";
					break;
				case 45:
					model = "RTOFS";
					break;
				case 96:
					model = "GFS";
				case 81:
					model = "GFS";
				}
					break;
				
			case 54:
				model = "CMC";
				Log.d(TAG, "Unknown centre: " + centre + " Process Id: " + processId);
				break;
				
			case 61:
				model = "SWS";
				break;
				
			case 58: // Navy
				
				switch (processId){				
				case 22:
				case 27:
				case 60:
					model = "COAMPS";
					break;	
				case 58:
					model = "NOGAPS";
					break;
				case 111: // WW3
					model = "WW3";
					break;
			}
				break;
			case 98: 
				model = "ECMWF";
				break;
				
			case 214:
				model = "HIRLAM(INM)";
				break;
			
			default:
				Log.d(TAG, "Unknown centre: " + centre + " Process Id: " + processId);
				break;
		}
			
		return model;
	}
	
	/**
	 * Deletes the files matched by GribFilter whose modification time is before oldestDateToKeep.
	 * A path that is not a directory does nothing, and the result of each delete is ignored.
	 */
	public void deleteGribFiles(String folderPath, Date oldestDateToKeep){	
		File folder = new File(folderPath);
		
		if(folder.isDirectory()){
			File[] fileList = folder.listFiles(new GribFilter());
			
			if(fileList != null){
				List<File> list = Arrays.asList(fileList);
				
				for(File f : list){
					long lastModified = f.lastModified();
					
					// The comparison is strictly earlier, so a file modified exactly at the cutoff
					// is kept.
					if(lastModified < oldestDateToKeep.getTime()){
						f.delete();
					}
				}
			}else{
				// listFiles returns null for a directory it cannot read, e.g. on an I/O error.
				Log.w(getClass().toString(), "Unable to retrieve files from: " + folderPath);
			}
			
		}
	}
		
}
