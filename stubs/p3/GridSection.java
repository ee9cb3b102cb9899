/*
 * Stand-in for the app's GRIB reader library (p3): a GRIB1 grid description, read by
 * edu.ucar:grib.
 */
package p3;

import ucar.nc2.grib.GribUtils;
import ucar.nc2.grib.grib1.Grib1Gds;

public class GridSection {

	private final Grib1Gds gds;

	GridSection(Grib1Gds gds) {
		this.gds = gds;
	}

	/**
	 * GRIB1 data representation type: 0 lat/lon, 10 rotated lat/lon, ...
	 */
	public int getGridType() {
		return gds.template;
	}

	/** Points along a parallel. */
	public int getNx() {
		return gds.getNx();
	}

	/** Points along a meridian. */
	public int getNy() {
		return gds.getNy();
	}

	/** Latitude of the first grid point. */
	public double getLat1() {
		return gds instanceof Grib1Gds.LatLon ? degrees(((Grib1Gds.LatLon) gds).la1) : Double.NaN;
	}

	/** Longitude of the first grid point. */
	public double getLon1() {
		return gds instanceof Grib1Gds.LatLon ? degrees(((Grib1Gds.LatLon) gds).lo1) : Double.NaN;
	}

	/** Latitude of the last grid point. */
	public double getLat2() {
		return gds instanceof Grib1Gds.LatLon ? degrees(((Grib1Gds.LatLon) gds).la2) : Double.NaN;
	}

	/** Longitude of the last grid point. */
	public double getLon2() {
		return gds instanceof Grib1Gds.LatLon ? degrees(((Grib1Gds.LatLon) gds).lo2) : Double.NaN;
	}

	/**
	 * Longitude increment, negative when the points run westward.
	 */
	public double getDx() {
		double dx = Math.abs(degrees(gds.getDx()));
		return GribUtils.scanModeXisPositive(gds.getScanMode()) ? dx : -dx;
	}

	/**
	 * Latitude increment, negative when the points run southward.
	 */
	public double getDy() {
		double dy = Math.abs(degrees(gds.getDy()));
		return GribUtils.scanModeYisPositive(gds.getScanMode()) ? dy : -dy;
	}

	/**
	 * GRIB1 holds degrees in thousandths; the reader's float arithmetic is rounded back to them.
	 */
	private static double degrees(float value) {
		return Math.round(value * 1000.0) / 1000.0;
	}
}
