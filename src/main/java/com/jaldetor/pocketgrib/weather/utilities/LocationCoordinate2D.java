/*
 * A latitude/longitude point in degrees that can be passed between Android components as a
 * Parcelable.
 */
package com.jaldetor.pocketgrib.weather.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import org.osmdroid.api.IGeoPoint;

public class LocationCoordinate2D implements Parcelable {

    public double latitude;
    public double longitude;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    /**
     * Longitude comes first here, unlike the field order.
     */
    public LocationCoordinate2D(double _longitude, double _latitude) {
        latitude = _latitude;
        longitude = _longitude;
    }

    /**
     * Converts integer microdegrees to degrees by dividing by 1E6.
     */
    public LocationCoordinate2D(IGeoPoint _latLong) {
        latitude = _latLong.getLatitudeE6() / 1E6f;
        longitude = _latLong.getLongitudeE6() / 1E6f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private LocationCoordinate2D(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<LocationCoordinate2D> CREATOR
            = new Parcelable.Creator<LocationCoordinate2D>() {

        @Override
        public LocationCoordinate2D createFromParcel(Parcel in) {
            return new LocationCoordinate2D(in);
        }

        @Override
        public LocationCoordinate2D[] newArray(int size) {
            return new LocationCoordinate2D[size];
        }
    };

    @Override
    public String toString() {
        return(getClass().getName() + " latitude: " + latitude + " longitude: " + longitude);
    }
}
