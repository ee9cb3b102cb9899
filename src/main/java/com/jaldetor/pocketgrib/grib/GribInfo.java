/*
 * Holds the summary of one GRIB file that GribManager.getGribInfo builds from the file and its
 * first message. isValid stays false until that parsing succeeds.
 */
package com.jaldetor.pocketgrib.grib;

import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;

import java.io.File;
import java.util.Date;

public class GribInfo {
	public Date fileDateModified;
	public Date referenceDate;
	public String model;
	public String filePath;
	public long fileSize;
	public CoordinateRegion region;
	public int version;
	public boolean isValid = false;
	
	public GribInfo(String model, String filePath, long fileSize, CoordinateRegion region) {
		this.model = model;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.region = region;
	}
	public GribInfo() {
	}
	/**
	 * Uses integer division by 1000, so 1999 bytes shows as 1KB.
	 */
	public String fileSizeText() {
		return (fileSize/1000)+ "KB";
	}
	public String getFileName() {
		return new File(filePath).getName();
	}
	
}
