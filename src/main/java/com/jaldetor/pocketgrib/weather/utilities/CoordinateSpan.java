/*
 * Holds a region's height and width in degrees; the constructor takes the longitude delta first,
 * the reverse of the field order.
 */
package com.jaldetor.pocketgrib.weather.utilities;

public class CoordinateSpan {
    public double latitudeDelta;
    public double longitudeDelta;

    public CoordinateSpan(double _longitudeDelta, double _latitudeDelta) {
        latitudeDelta = _latitudeDelta;
        longitudeDelta = _longitudeDelta;
    }

    @Override
    public String toString() {
        return(getClass().getName() + " latitudeDelta: " + latitudeDelta + " longitudeDelta: " + longitudeDelta);
    }
}
