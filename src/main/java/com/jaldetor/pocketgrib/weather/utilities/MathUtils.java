/*
 * Static helpers for clamping, range tests and longitude arithmetic. Longitudes are treated as a
 * circle where -180 and 180 meet, so deltas, averages and range tests run eastward and may cross
 * that meridian. Methods with E6 in their name take integer microdegrees.
 */
package com.jaldetor.pocketgrib.weather.utilities;

public class MathUtils {
    /**
     * If min is greater than max, the result is min.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(Math.min(value, max), min);
    }
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }
    public static int clamp(int value, int min, int max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Both bounds count as inside; between excludes them.
     */
    public static boolean betweenInclusive(double value, double min, double max) {
        return value >= min && value <= max;
    }

    public static boolean betweenInclusiveE6(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static boolean between(double value, double min, double max) {
        return value > min && value < max;
    }

    public static boolean between(int value, int min, int max) {
        return value > min && value < max;
    }

    /**
     * Same mapping as normalizeLongitude, but in microdegrees.
     */
    public static int normalizeLongitudeE6(int _long) {
        if (_long > 180E6) {
            while (_long > 180E6)
                _long -= 360E6;
        } else if (_long <= -180E6) {
            while (_long <= -180E6)
                _long += 360E6;
        }
        return _long;
    }

    /**
     * Maps any longitude into (-180, 180] by whole turns: 190 becomes -170, -180 becomes 180, and
     * 540 becomes 180.
     */
    public static double normalizeLongitude(double _long) {
        if (_long > 180) {
            while (_long > 180)
                _long -= 360;
        } else if (_long <= -180) {
            while (_long <= -180)
                _long += 360;
        }
        return _long;
    }

    public static double latitudeDelta(double latitude1, double latitude2) {
        return latitude1 - latitude2;
    }

    /**
     * The first span runs from a down to b and the second from c down to d, north edge first; the
     * spans touch if any endpoint lies inside the other span.
     */
    public static boolean latitudeSpansIntersect(double a, double b, double c, double d) {
        return MathUtils.betweenInclusive(a, d, c) ||
                MathUtils.betweenInclusive(b, d, c) ||
                MathUtils.betweenInclusive(c, b, a) ||
                MathUtils.betweenInclusive(d, b, a);
    }

    public static boolean latitudeE6SpansIntersect(int a, int b, int c, int d) {
        return MathUtils.betweenInclusiveE6(a, d, c) ||
               MathUtils.betweenInclusiveE6(b, d, c) ||
               MathUtils.betweenInclusiveE6(c, b, a) ||
               MathUtils.betweenInclusiveE6(d, b, a);
    }

    /**
     * Wraps at most once and only past 180; for example, 170 + 20 = 190 becomes -170.
     */
    public static double longitudeAdd(double long1, double addend) {
        double result = long1 + addend;
        if (result > 180) {
            result-= 360;
        }
        return result;
    }

    /**
     * Eastward distance from long1 to long2. When long2 is west of long1 the distance wraps across
     * 180; for example, 170 to -170 gives 10 + 10 = 20.
     */
    public static double longitudeDelta(double long1, double long2) {
        if (long2 >= long1)
            return long2 - long1;
        return (180 + long2) + (180 - long1);
    }

    /**
     * Spans run eastward from a to b and from c to d, and either may cross the ±180 meridian.
     */
    public static boolean longitudeSpansIntersect(double a, double b, double c, double d) {
        return MathUtils.betweenLongitudesInclusive(a, c, d) ||
                MathUtils.betweenLongitudesInclusive(b, c, d) ||
                MathUtils.betweenLongitudesInclusive(c, a, b) ||
                MathUtils.betweenLongitudesInclusive(d, a, b);
    }

    public static boolean longitudeE6SpansIntersect(int a, int b, int c, int d) {
        return MathUtils.betweenLongitudesE6Inclusive(a, c, d) ||
                MathUtils.betweenLongitudesE6Inclusive(b, c, d) ||
                MathUtils.betweenLongitudesE6Inclusive(c, a, b) ||
                MathUtils.betweenLongitudesE6Inclusive(d, a, b);
    }

    /**
     * -170 - 20 = -190 becomes 170; only one wrap is applied.
     */
    public static double longitudeSubtract(double long1, double subtrahend) {
        double result = long1 - subtrahend;
        if (result <= -180) {
            result += 360;
        }
        return result;
    }

    /**
     * When long2 lies west of long1 the span crosses 180, so long2 is shifted by 360 before
     * averaging: 160 and -170 give (160 + 190) / 2 = 175.
     */
    public static double longitudeAverage(double long1, double long2)
    {
        if (long2 >= long1)
            return (long1 + long2) / 2;

        return normalizeLongitude((long1 + (long2 + 360))/2);
    }

    /**
     * long2 and long3 are the western and eastern bounds. The else branch also covers long2 equal
     * to long3, which then matches every longitude.
     */
    public static boolean betweenLongitudesE6Inclusive(int long1, int long2, int long3) {
        if (long2 < long3) {
            return betweenInclusiveE6(long1, long2, long3);
        } else { // Spanning the +180E/-180E antimeridian
            return betweenInclusiveE6(long1, long2, 180000000) ||
                    betweenInclusive(long1, -180000000, long3);
        }
    }
    /**
     * For example, with bounds 170 and -170, 175 passes the first test and -175 passes the second,
     * while 0 fails both.
     */
    public static boolean betweenLongitudesInclusive(double long1, double long2, double long3) {
        if (long2 < long3) {
            return betweenInclusive(long1, long2, long3);
        } else { // Spanning the +180/-180 antimeridian
            return betweenInclusive(long1, long2, 180) ||
                    betweenInclusive(long1, -180, long3);
        }
    }


}
