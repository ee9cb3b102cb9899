/*
 * Stores a polygon as parallel x and y int arrays and tests a point by counting edge crossings to
 * its left, using the even-odd rule.
 */
package com.jaldetor.pocketgrib.rangsgshhs;

import android.graphics.Point;

public class Polygon {
    private int[] polyX;
    private int[] polyY;
    private int sides;

    public Polygon(Point[] points, int sides) {
        this.sides = sides;
        polyX = new int[sides];
        polyY = new int[sides];

        for (int i = 0; i < sides; i++) {
            Point p = points[i];
            polyX[i] = p.x;
            polyY[i] = p.y;
        }
    }

    public boolean contains(int x, int y) {
        int i, j;
        boolean result = false;
        for (i = 0, j = sides -1; i < sides; j = i++) {
            if ((polyY[i] < y && polyY[j] >= y)  || (polyY[j] < y && polyY[i] >= y)) {
                // Example: for the square (0,0), (4,0), (4,4), (0,4) and the point (2,2), only the
                // edges at x 0 and x 4 straddle y 2. Only x 0 lies left of 2, so one flip gives
                // true.
                if (polyX[i] + (double) (y - polyY[i]) / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]) < x) {
                    result = !result;
                }
            }
        }
        return result;
    }

    public Polygon(int[] polyX, int[] polyY, int sides) {
        super();
        this.polyX = polyX;
        this.polyY = polyY;
        this.sides = sides;
    }

    public int[] getPolyX() {
        return polyX;
    }

    public int[] getPolyY() {
        return polyY;
    }

    public int getSides() {
        return sides;
    }
}
