/*
 * Declares a single operation: estimating download size, as an int, for a coordinate region.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;

public interface WeatherRegionDownloader
{
	public int estimatedDownloadSizeForRegion(CoordinateRegion region);
}
