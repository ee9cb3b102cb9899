/*
 * Describes a latitude/longitude rectangle as a center point plus a span, built either directly or
 * from two corner points, and gives back its edges. Longitudes go through MathUtils, so a
 * rectangle crossing the ±180 meridian keeps a positive width and a center on that side.
 */
package com.jaldetor.pocketgrib.weather.utilities;

import org.osmdroid.api.IGeoPoint;

public class CoordinateRegion {
    public LocationCoordinate2D center;
    public CoordinateSpan span;

    public CoordinateRegion(LocationCoordinate2D _center, CoordinateSpan _span) {
        center = _center;
        span = _span;
    }

    /**
     * The first point's longitude is treated as the western edge, because longitudeDelta measures
     * eastward from it; swapping the points gives the complementary width. Latitude order does not
     * matter because of the abs.
     */
    public CoordinateRegion(LocationCoordinate2D _latLng1, LocationCoordinate2D _latLng2) {
        center = new LocationCoordinate2D(MathUtils.longitudeAverage(_latLng1.longitude, _latLng2.longitude),
                (_latLng1.latitude + _latLng2.latitude) / 2);
        span = new CoordinateSpan(MathUtils.longitudeDelta(_latLng1.longitude, _latLng2.longitude),
                Math.abs(_latLng1.latitude - _latLng2.latitude));
    }

    public CoordinateRegion(double _long1, double _lat1, double _long2, double _lat2) {
        center = new LocationCoordinate2D(MathUtils.longitudeAverage(_long1, _long2),
                (_lat1 + _lat2) / 2);
        span = new CoordinateSpan(MathUtils.longitudeDelta(_long1, _long2),
                Math.abs(_lat1 - _lat2));
    }

    /**
     * IGeoPoint coordinates are integer microdegrees and are divided by 1E6 to get degrees.
     */
    public CoordinateRegion(IGeoPoint _latLong1, IGeoPoint _latLong2) {
        center = new LocationCoordinate2D(MathUtils.longitudeAverage(_latLong1.getLongitudeE6() / 1E6f, _latLong2.getLongitudeE6() / 1E6f),
                (_latLong1.getLatitudeE6() + _latLong2.getLatitudeE6()) / 2 / 1E6f);
        span = new CoordinateSpan(MathUtils.longitudeDelta(_latLong1.getLongitudeE6() / 1E6, _latLong2.getLongitudeE6() / 1E6f),
                Math.abs(_latLong1.getLatitudeE6() - _latLong2.getLatitudeE6()) / 1E6f);
    }

    public LocationCoordinate2D getCenter() {
        return center;
    }

    /**
     * Returns the northern edge; getLatitude2 returns the southern one.
     */
    public double getLatitude1() {
        return center.latitude + span.latitudeDelta / 2;
    }
    public double getLatitude2() {
        return center.latitude - span.latitudeDelta / 2;
    }

    /**
     * Returns the western edge. For example, center 175 and width 20 give 165 here, and 185
     * normalized to -175 for getLongitude2.
     */
    public double getLongitude1() {
        return MathUtils.normalizeLongitude(center.longitude - span.longitudeDelta / 2);
    }
    public double getLongitude2() {
        return MathUtils.normalizeLongitude(center.longitude + span.longitudeDelta / 2);
    }

    @Override
    public String toString() {
        return(getClass().getName() + " center: " + center.toString() + " span: " + span.toString());
    }
}
