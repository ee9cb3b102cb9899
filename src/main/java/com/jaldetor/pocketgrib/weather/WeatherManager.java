/*
 * Holds up to ten optional weather cubes, one per field such as wind, pressure or waves, and
 * answers questions across all of them at once: whether a point or date is covered, the overall
 * time span, and the sorted set of frame times. getWeatherCubes builds the list of non-null cubes
 * in a fixed order, and every aggregate query iterates that list, so the first cube in it supplies
 * the center and region. Next/previous frame lookups store their results in two maps keyed by the
 * query date, and every setter and clear() replace both maps so answers computed before a cube
 * change are dropped.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateSpan;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

public class WeatherManager {
	/**
	 * Calling clear() here is what creates the two cache maps; without it the first next/previous
	 * lookup would dereference null.
	 */
	public WeatherManager () {
		this.clear();
	}
	
	/**
	 * Replaces rather than empties the maps; must run after any change to the cube set because the
	 * cached dates were derived from the old frames.
	 */
	private void invalidateCache() {
		prevDateCache = new HashMap<Date, Date>();
		nextDateCache = new HashMap<Date, Date>();
	}
	
	/**
	 * Drops all cubes and both caches, leaving the manager in the same state the constructor
	 * gives.
	 */
	public void clear() {
		pressCube = null;
		precipCube = null;
		windCube = null;
		airTempCube = null;
		cloudCoverCube = null;
		waveCube = null;
		capeCube = null;
		relHumidityCube = null;
		currentCube = null;
		geopotentialHeightCube = null;
		
		this.invalidateCache();
	}
	
	/**
	 * True as soon as any one cube covers the point; false when no cubes are set.
	 */
	public boolean containsData(double longitude, double latitude) {
		for (WeatherCube cube : this.getWeatherCubes()) {
			if (cube.containsData(longitude, latitude)) return true;
		}
		
		return false;
	}
	
	public boolean containsData(LocationCoordinate2D coordinate) {
		return this.containsData(coordinate.longitude, coordinate.latitude);
	}
	
	/**
	 * Uses the first cube of getWeatherCubes, so the wind cube's center wins whenever it is set;
	 * with no cubes it falls back to (0, 0).
	 */
	public LocationCoordinate2D getCenter() {
		if (this.getWeatherCubes().size() > 0) {
			return this.getWeatherCubes().get(0).getCenter();
		} else {
			return new LocationCoordinate2D(0, 0);
		}
	}
	
	/**
	 * Earliest first period over all cubes, or null with no cubes; e.g. wind starting 06:00 and
	 * waves starting 00:00 give 00:00.
	 */
	public Date getFirstWeatherDatetime() {
		Date minDatetime = null;
		
		if (this.hasWeather()) {
			for (WeatherCube cube : this.getWeatherCubes()) {
				Date datetime = cube.getFirstDatetimePeriod();
				if (minDatetime == null || datetime.compareTo(minDatetime) < 0) minDatetime = datetime;
			}
		}
		
		return minDatetime;
	}
        
        // Index of the last frame date not after the given date; -1 if the date precedes all frames
        public int getIndexForDate(Date date)
        {
            ArrayList<Date> dates = getOrderedFrameDates();
            
            int index = 0;
            
            while (index < dates.size() && dates.get(index).getTime() <= date.getTime())
            {
                index++;
            }
            
            // Step back from the first date beyond the query; e.g. frames [00:00, 06:00, 12:00]
            // and a query of 08:00 stop the loop at 2, giving 1, and a query at or after 12:00
            // stops it at 3, giving 2.
            index--;
            
            if (index < dates.size()) return index;
            else return dates.size();
        }
	
	public boolean hasWeather() {
		return (pressCube != null 
				|| precipCube != null 
				|| windCube != null 
				|| airTempCube != null 
				|| cloudCoverCube != null 
				|| waveCube != null 
				|| capeCube != null 
				|| relHumidityCube != null 
				|| currentCube != null
				|| geopotentialHeightCube != null);
	}
	
	/**
	 * Latest last period over all cubes, or null when none are set.
	 */
	public Date getLastWeatherDatetime() {
		Date maxDatetime = null;
		
		if (this.hasWeather()) {
			for (WeatherCube cube : this.getWeatherCubes()) {
				Date datetime = cube.getLastDatetimePeriod();
				if (maxDatetime == null || datetime.compareTo(maxDatetime) > 0) maxDatetime = datetime;
			}
		}
		
		return maxDatetime;
	}
	
	/**
	 * The TreeSet merges times shared by several cubes and sorts them ascending, so each frame
	 * time appears once; the list is rebuilt on each call, which the next/previous lookups offset
	 * with their caches.
	 */
	public ArrayList<Date> getOrderedFrameDates() {
		Set<Date> frameDatesSet = new TreeSet<Date>();
		
		for (WeatherCube cube : getWeatherCubes()) {
			for (WeatherFrame frame : cube.getFrames()) {
				frameDatesSet.add(frame.getDatetime());
			}
		}
		
		return new ArrayList<Date>(frameDatesSet);
	}
	
	public CoordinateRegion getRegion() {
		if (this.getWeatherCubes().size() > 0) {
			return this.getWeatherCubes().get(0).getRegion();
		} else {
			// Default region with no cubes: a 30 by 30 span around (0, 0).
			return new CoordinateRegion(new LocationCoordinate2D(0, 0), new CoordinateSpan(30, 30));
		}
	}
	
	/**
	 * The order here decides which cube getCenter and getRegion read; a cube is listed only when
	 * non-null.
	 */
	public ArrayList<WeatherCube> getWeatherCubes() {
		ArrayList<WeatherCube> cubes = new ArrayList<WeatherCube>(9);
		
		if (this.windCube != null) cubes.add(this.windCube);
		if (this.pressCube != null) cubes.add(this.pressCube);
		if (this.precipCube != null) cubes.add(this.precipCube);
		if (this.waveCube != null) cubes.add(this.waveCube);
		if (this.airTempCube != null) cubes.add(this.airTempCube);
		if (this.cloudCoverCube != null) cubes.add(this.cloudCoverCube);
		if (this.relHumidityCube != null) cubes.add(this.relHumidityCube);
		if (this.currentCube != null) cubes.add(this.currentCube);
		if (this.capeCube != null) cubes.add(this.capeCube);
		if (this.geopotentialHeightCube != null) cubes.add(this.geopotentialHeightCube);
		
		return cubes;
	}
	
	/**
	 * True if any cube reports data for the date; what counts as covered is left to each cube's
	 * containsDataForDate.
	 */
	public boolean hasWeather(Date date) {
		for (WeatherCube cube : getWeatherCubes()) {
			if (cube.containsDataForDate(date)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the first frame time strictly after the date, or null when the date is at or after
	 * the last frame; e.g. frames [06:00, 12:00] and a query of 06:00 give 12:00.
	 */
	public Date nextWeatherDatetimeAfterDate(Date date) {
		Date nextDate = this.nextDateCache.get(date);
		
		if (nextDate == null) {
			ArrayList<Date> frameDates = getOrderedFrameDates();
			for (Date dateCandidate : frameDates) {
				if (date.compareTo(dateCandidate) < 0) {
					nextDate = dateCandidate;
					break;
				}
			}
			
			// Only found dates are cached, so a null answer is recomputed on every call.
			if (nextDate != null) this.nextDateCache.put(date, nextDate);
			return nextDate;
		} else {
			return nextDate;
		}
	}
	
	/**
	 * Mirror of the next lookup: scans the sorted times from the end and returns the first one
	 * strictly before the date, or null when the date is at or before the first frame.
	 */
	public Date previousWeatherDatetimeBeforeDate(Date date) {
		Date prevDate = this.prevDateCache.get(date);
		
		if (prevDate == null) {
			ArrayList<Date> frameDates = getOrderedFrameDates();
			
			for (ListIterator<Date> iterator = frameDates.listIterator(frameDates.size()); iterator.hasPrevious();) {
				Date dateCandidate = iterator.previous();
				if (date.compareTo(dateCandidate) > 0) {
					prevDate = dateCandidate;
					break;
				}				
			}
			
			// As above, null results are not cached.
			if (prevDate != null) this.prevDateCache.put(date, prevDate);
			return prevDate;
		} else {
			return prevDate;
		}
	}
	
	/**
	 * Each setter clears both caches; passing null removes that cube.
	 */
	public void setAirTempCube(TemperatureCube airTempCube) {
		this.airTempCube = airTempCube;
		this.invalidateCache();
	}
	
	public void setCapeCube(CapeCube capeCube) {
		this.capeCube = capeCube;
		this.invalidateCache();
	}

	public void setCloudCoverCube(CloudCoverCube cloudCoverCube) {
		this.cloudCoverCube = cloudCoverCube;
		this.invalidateCache();
	}

	public void setCurrentCube(CurrentCube currentCube) {
		this.currentCube = currentCube;
		this.invalidateCache();
	}

	public void setGeopotentialHeightCube(GeopotentialHeightCube geopotentialHeightCube) {
		this.geopotentialHeightCube = geopotentialHeightCube;
		this.invalidateCache();
	}

	public void setPrecipCube(PrecipitationCube precipCube) {
		this.precipCube = precipCube;
		this.invalidateCache();
	}

	public void setPressCube(PressureCube pressCube) {
		this.pressCube = pressCube;
		this.invalidateCache();
	}

	public void setRelHumidityCube(RelHumidityCube relHumidityCube) {
		this.relHumidityCube = relHumidityCube;
		this.invalidateCache();
	}

	public void setWaveCube(WaveCube waveCube) {
		this.waveCube = waveCube;
		this.invalidateCache();
	}

	public void setWindCube(WindCube windCube) {
		this.windCube = windCube;
		this.invalidateCache();
	}

	/**
	 * Counts the same non-null fields that getWeatherCubes lists, so both agree on how many cubes
	 * are set.
	 */
	public int size() {
		return ((pressCube != null) ? 1 : 0)
				+ ((precipCube != null) ? 1 : 0)
				+ ((windCube != null) ? 1 : 0)
				+ ((airTempCube != null) ? 1 : 0)
				+ ((cloudCoverCube != null) ? 1 : 0)
				+ ((waveCube != null) ? 1 : 0)
				+ ((capeCube != null) ? 1 : 0)
				+ ((relHumidityCube != null) ? 1 : 0)
				+ ((currentCube != null) ? 1 : 0)
				+ (geopotentialHeightCube == null ? 0 : 1);
	}
	
	public PressureCube getPressCube() {
		return pressCube;
	}

	public PrecipitationCube getPrecipCube() {
		return precipCube;
	}

	public WindCube getWindCube() {
		return windCube;
	}

	public TemperatureCube getAirTempCube() {
		return airTempCube;
	}

	public CloudCoverCube getCloudCoverCube() {
		return cloudCoverCube;
	}

	public WaveCube getWaveCube() {
		return waveCube;
	}

	public CapeCube getCapeCube() {
		return capeCube;
	}

	public RelHumidityCube getRelHumidityCube() {
		return relHumidityCube;
	}

	public CurrentCube getCurrentCube() {
		return currentCube;
	}

	public GeopotentialHeightCube getGeopotentialHeightCube() {
		return geopotentialHeightCube;
	}
	
	/**
	 * Each maps a query date to its nearest frame time after or before it, and stays valid only
	 * until the cube set changes.
	 */
	protected HashMap<Date, Date> nextDateCache;
	protected HashMap<Date, Date> prevDateCache;
	
	/**
	 * Package-private, so code in this package can assign cubes directly; only the setters and
	 * clear() refresh the caches.
	 */
	PressureCube pressCube;
	PrecipitationCube precipCube;
	WindCube windCube;
	TemperatureCube airTempCube;
	CloudCoverCube cloudCoverCube;
	WaveCube waveCube;
	CapeCube capeCube;
	RelHumidityCube relHumidityCube;
	CurrentCube currentCube;
	GeopotentialHeightCube geopotentialHeightCube;
}
