/*
 * Holds one shape as a list of osmdroid GeoPoints in E6 integer degrees, together with a bounding
 * box and level and id values, and clips it to a longitude and latitude box. clip treats the
 * points as a closed ring and replaces them in place. clipToPolylines treats them as an open line,
 * leaves the header's points as they were, and returns new headers, one per run of points between
 * steps that follow the box border. Both methods read the bounding box through
 * doesSpan180Meridian, so the box must match the points before either is called. When it reports a
 * span, they shift every longitude and the clip limits by one offset, clip, and then shift back.
 */
package com.jaldetor.pocketgrib.rangsgshhs;

import com.jaldetor.pocketgrib.weather.utilities.MathUtils;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class OsmdroidGSHHSHeader {
    /**
     * True when both points lie on the same longitude clip line or the same latitude clip line, so
     * the step between them runs along the border.
     */
    private boolean onSameClipBorder(GeoPoint p1, GeoPoint p2, int minX, int minY, int maxX, int maxY) {
        if (p1.getLongitudeE6() == p2.getLongitudeE6()) {
            if (p1.getLongitudeE6() == minX || p1.getLongitudeE6() == maxX)
                return true;
        }
        if (p1.getLatitudeE6() == p2.getLatitudeE6()) {
            if (p1.getLatitudeE6() == minY || p1.getLatitudeE6() == maxY)
                return true;
        }
        return false;
    }

    /**
     * Sets north and south from the extreme latitudes, and east and west from the extreme
     * longitudes. The start values lie beyond every bound, so the first point replaces them. With
     * no points the box keeps them, leaving north -90000000 below south 90000000.
     */
    public void calculateBounds() {
        int maxY = -90000000;
        int minY = 90000000;
        int minX = 180000000;
        int maxX = -180000000;
        //TODO: handle instances where this shape spans longitude 180.
        for (GeoPoint point : points) {
            if (point.getLatitudeE6() > maxY)
                maxY = point.getLatitudeE6();
            if (point.getLatitudeE6() < minY)
                minY = point.getLatitudeE6();
            if (point.getLongitudeE6() < minX)
                minX = point.getLongitudeE6();
            if (point.getLongitudeE6() > maxX)
                maxX = point.getLongitudeE6();
        }
        if (minX == 180000000 || maxX == -180000000)
            System.out.println("Problem calculating bounds");
        northE6 = maxY;
        southE6 = minY;
        eastE6 = maxX;
        westE6 = minX;
    }

    /**
     * Clips the ring in place, one pass per edge. minX and maxX are compared with the longitudes,
     * minY and maxY with the latitudes. If a pass empties the ring, this returns with points empty
     * and the bounds unchanged. Otherwise the bounds are recalculated from the clipped points.
     */
    public void clip(int minX, int minY, int maxX, int maxY) {
        int offset = 0;
        // The span test reads westE6 and eastE6 as they stand, so the box last set by a
        // constructor or by calculateBounds decides whether the shift happens.
        boolean spansMeridian = doesSpan180Meridian();
        int lonBase = minX;
        // With a box from 0 to 360000000, the offset is -180000000. Any other span uses -180000000
        // + 20000000 + 1, which is -160000001. The points and both longitude limits get the same
        // offset, so the passes compare shifted values with shifted limits.
        if (spansMeridian) {
            if (westE6 == 0 && eastE6 == 360000000)
                offset = -180000000;
            else
                offset = -180000000 + 20000000 + 1;
            transformLongitude(offset);
            // A minX of -180000000 is first raised to -179999999. After the shift, a lower limit
            // of 180000000 also becomes -179999999, matching how transformLongitude avoids
            // -180000000.
            lonBase = minX == -180000000 ? -180000000 + 1 : minX;
            lonBase = MathUtils.normalizeLongitudeE6(lonBase + offset);
            if (lonBase == 180000000)
                lonBase = -180000000 + 1;

            // A shifted upper limit of -180000000 is set to 180000000, so the upper edge sits at
            // the top of the range instead of its bottom.
            maxX = MathUtils.normalizeLongitudeE6(maxX + offset);
            if (maxX == -180000000)
                maxX = 180000000;
        }

        // tmpHdr serves only as a fresh point list for each pass; its box is never read.
        OsmdroidGSHHSHeader tmpHdr = new OsmdroidGSHHSHeader();
        int numVerts = points.size();
        if (numVerts == 0)
            return;
        // Starting from the last vertex makes the first step the closing edge, so the ring stays
        // closed. Example with maxX 10000000: the edge from (lat 0, lon 0) to (lat 4000000, lon
        // 20000000) crosses the limit, and the cut point is (0 + 4000000 * 10000000 / 20000000,
        // 10000000) = (2000000, 10000000). The outside end is dropped.
        GeoPoint oldVert = points.get(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = points.get(i);
            boolean oldInside = (oldVert.getLongitudeE6() <= maxX);
            boolean newInside = (newVert.getLongitudeE6() <= maxX);
            if (oldInside != newInside) {
                // The crossing test makes the two longitudes differ, so the divisor is nonzero.
                // The product is taken in double because E6 products overflow int, e.g. 180000000
                // * 360000000 is about 6.5e16.
                GeoPoint clipVert = new GeoPoint(oldVert.getLatitudeE6() + (int) ((double) (newVert.getLatitudeE6() - oldVert.getLatitudeE6())*(maxX - oldVert.getLongitudeE6())/(newVert.getLongitudeE6() - oldVert.getLongitudeE6())), maxX);
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        points = tmpHdr.points;


        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = points.size();
        if (numVerts == 0)
            return;
        oldVert = points.get(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = points.get(i);
            // This pass uses lonBase, which equals minX unless the shape was shifted.
            boolean oldInside = (oldVert.getLongitudeE6() >= lonBase);
            boolean newInside = (newVert.getLongitudeE6() >= lonBase);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(oldVert.getLatitudeE6() + (int) ((double) (newVert.getLatitudeE6() - oldVert.getLatitudeE6()) * (lonBase - oldVert.getLongitudeE6()) / (newVert.getLongitudeE6() - oldVert.getLongitudeE6())), lonBase);
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        points = tmpHdr.points;

        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = points.size();
        if (numVerts == 0)
            return;
        oldVert = points.get(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = points.get(i);
            // The latitude passes use the same formula with the axes swapped, interpolating the
            // longitude at maxY and then at minY. GeoPoint takes latitude first.
            boolean oldInside = (oldVert.getLatitudeE6() <= maxY);
            boolean newInside = (newVert.getLatitudeE6() <= maxY);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(maxY, oldVert.getLongitudeE6() + (int) ((double) (newVert.getLongitudeE6() - oldVert.getLongitudeE6())*(maxY - oldVert.getLatitudeE6())/(newVert.getLatitudeE6() - oldVert.getLatitudeE6())));
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        points = tmpHdr.points;

        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = points.size();
        if (numVerts == 0)
            return;
        oldVert = points.get(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = points.get(i);
            boolean oldInside = (oldVert.getLatitudeE6() >= minY);
            boolean newInside = (newVert.getLatitudeE6() >= minY);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(minY, oldVert.getLongitudeE6() + (int) ((double) (newVert.getLongitudeE6() - oldVert.getLongitudeE6())*(minY - oldVert.getLatitudeE6())/(newVert.getLatitudeE6() - oldVert.getLatitudeE6())));
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        points = tmpHdr.points;

        // Shifting by -offset puts the clipped points back on their original longitudes, including
        // the cut points made on the shifted limits.
        if (spansMeridian) {
            transformLongitude(-offset);
        }

        // If the last pass removed every point, the old box is kept instead of being reset to
        // calculateBounds' start values.
        if (points.size() > 0)
            calculateBounds();
    }

    /**
     * Clips the points as an open line rather than a ring. It then splits the result wherever two
     * consecutive points lie on the same clip border, since such steps run along the box edge and
     * not along the shape. The header's own points and box are left unchanged. Each returned
     * header holds at least two points and its own recalculated bounds. An empty list is returned
     * when nothing remains inside.
     */
    public ArrayList<OsmdroidGSHHSHeader> clipToPolylines(int minX, int minY, int maxX, int maxY) {
        int offset = 0;
        boolean spansMeridian = doesSpan180Meridian();
        int lonBase = minX;
        // transformLongitude assigns a new list to points instead of changing the old one, so
        // ownPoints still holds the unshifted points when it is put back.
        ArrayList<GeoPoint> ownPoints = points;
        if (spansMeridian) {
            if (westE6 == 0 && eastE6 == 360000000)
                offset = -180000000;
            else
                offset = -180000000 + 20000000 + 1;
            transformLongitude(offset);
            lonBase = minX == -180000000 ? -180000000 + 1 : minX;
            lonBase = MathUtils.normalizeLongitudeE6(lonBase + offset);
            if (lonBase == 180000000)
                lonBase = -180000000 + 1;

            maxX = MathUtils.normalizeLongitudeE6(maxX + offset);
            if (maxX == -180000000)
                maxX = 180000000;
        }

        ArrayList<GeoPoint> inPoints = new ArrayList<>(points);
        // Only the copy stays shifted: the header keeps its own points for the next clip.
        points = ownPoints;
        OsmdroidGSHHSHeader tmpHdr = new OsmdroidGSHHSHeader();
        int numVerts = inPoints.size();
        if (numVerts == 0)
            return new ArrayList<>();
        // Starting from the first vertex makes the first step compare a point with itself. No cut
        // is made between the last and first points, so the line stays open; every pass starts
        // this way.
        GeoPoint oldVert = inPoints.get(0);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = inPoints.get(i);
            boolean oldInside = (oldVert.getLongitudeE6() <= maxX);
            boolean newInside = (newVert.getLongitudeE6() <= maxX);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(oldVert.getLatitudeE6() + (int) ((double) (newVert.getLatitudeE6() - oldVert.getLatitudeE6()) * (maxX - oldVert.getLongitudeE6()) / (newVert.getLongitudeE6() - oldVert.getLongitudeE6())), maxX);
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        inPoints = tmpHdr.points;

        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = inPoints.size();
        if (numVerts == 0)
            return new ArrayList<>();
        oldVert = inPoints.get(0);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = inPoints.get(i);
            boolean oldInside = (oldVert.getLongitudeE6() >= lonBase);
            boolean newInside = (newVert.getLongitudeE6() >= lonBase);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(oldVert.getLatitudeE6() + (int) ((double) (newVert.getLatitudeE6() - oldVert.getLatitudeE6()) * (lonBase - oldVert.getLongitudeE6()) / (newVert.getLongitudeE6() - oldVert.getLongitudeE6())), lonBase);
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }

        inPoints = tmpHdr.points;
        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = inPoints.size();
        if (numVerts == 0)
            return new ArrayList<>();
        oldVert = inPoints.get(0);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = inPoints.get(i);
            boolean oldInside = (oldVert.getLatitudeE6() <= maxY);
            boolean newInside = (newVert.getLatitudeE6() <= maxY);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(maxY, oldVert.getLongitudeE6() + (int) ((double) (newVert.getLongitudeE6() - oldVert.getLongitudeE6())*(maxY - oldVert.getLatitudeE6())/(newVert.getLatitudeE6() - oldVert.getLatitudeE6())));
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        inPoints = tmpHdr.points;

        tmpHdr = new OsmdroidGSHHSHeader();
        numVerts = inPoints.size();
        if (numVerts == 0)
            return new ArrayList<>();
        oldVert = inPoints.get(0);
        for (int i = 0; i < numVerts; i++) {
            GeoPoint newVert = inPoints.get(i);
            boolean oldInside = (oldVert.getLatitudeE6() >= minY);
            boolean newInside = (newVert.getLatitudeE6() >= minY);
            if (oldInside != newInside) {
                GeoPoint clipVert = new GeoPoint(minY, oldVert.getLongitudeE6() + (int) ((double) (newVert.getLongitudeE6() - oldVert.getLongitudeE6())*(minY - oldVert.getLatitudeE6())/(newVert.getLatitudeE6() - oldVert.getLatitudeE6())));
                tmpHdr.points.add(clipVert);
            }
            if (newInside) {
                tmpHdr.points.add(newVert);
            }
            oldVert = newVert;
        }
        inPoints = tmpHdr.points;

        int inVertCount = inPoints.size();
        if (inVertCount == 0)
            return new ArrayList<>();
        // Example: clipped points A, B, C and D, where B and C both lie on maxX and A and D are
        // inside. A to B is kept. B to C follows the border, so [A, B] is saved and a new run
        // starts at C, giving [A, B] and [C, D]. A run left with a single point is dropped.
        ArrayList<OsmdroidGSHHSHeader> segments = new ArrayList<>();
        OsmdroidGSHHSHeader newSeg = new OsmdroidGSHHSHeader();
        oldVert = inPoints.get(0);
        newSeg.points.add(oldVert);

        for (int i = 1; i < inVertCount; i++) {
            GeoPoint newVert = inPoints.get(i);
            // The border test gets the shifted lonBase and maxX because the points are still
            // shifted at this stage.
            if (!onSameClipBorder(newVert, oldVert, lonBase, minY, maxX, maxY)) {
                newSeg.points.add(newVert);
            }
            else {
                if (newSeg.points.size() > 1)
                    segments.add(newSeg);
                newSeg = new OsmdroidGSHHSHeader();
                newSeg.points.add(newVert);
            }
            oldVert = newVert;
        }
        if (newSeg.points.size() > 1)
           segments.add(newSeg);

        // Each segment is shifted back by -offset on its own point list.
        if (spansMeridian) {
            for (OsmdroidGSHHSHeader seg : segments) {
                seg.transformLongitude(-offset);

            }
        }

        if (points.size() > 0)
            for (OsmdroidGSHHSHeader seg : segments)
                seg.calculateBounds();

        return segments;
    }

    /**
     * True when the east edge is below the west edge, e.g. west 170000000 and east -170000000.
     * Also true when the box straddles 180000000 in the 0 to 360 form, e.g. west 170000000 and
     * east 190000000.
     */
    public boolean doesSpan180Meridian() {
        return eastE6 < westE6 || (eastE6 > 180000000 && westE6 < 180000000);
    }

    public OsmdroidGSHHSHeader() {
        points = new ArrayList<>();
    }

    /**
     * The list is copied into a new ArrayList, so adding to or removing from either list leaves
     * the other alone, but both hold the same GeoPoint objects.
     */
    public OsmdroidGSHHSHeader(OsmdroidGSHHSHeader header) {
        points = new ArrayList<>(header.points);
        northE6 = header.northE6;
        southE6 = header.southE6;
        eastE6 = header.eastE6;
        westE6 = header.westE6;
        level = header.level;
        id = header.id;
    }

    /**
     * Sets the box with no points; clip and clipToPolylines use this box for the span test until
     * calculateBounds replaces it.
     */
    public OsmdroidGSHHSHeader(int northE6, int southE6, int eastE6, int westE6) {
        this.northE6 = northE6;
        this.southE6 = southE6;
        this.eastE6 = eastE6;
        this.westE6 = westE6;
        points = new ArrayList<>();
    }

    /**
     * Adds transX to each longitude, passes the sum through MathUtils.normalizeLongitudeE6, and
     * keeps the latitude. A result of -180000000 becomes -179999999, and -1 becomes 0.
     */
    public void transformLongitude(final int transX) {
        ArrayList<GeoPoint> npoints = new ArrayList<>();
        for (GeoPoint point : points) {
            int newLon = MathUtils.normalizeLongitudeE6(point.getLongitudeE6() + transX);
            newLon = newLon == -180000000 ? -180000000 + 1 : newLon;
            newLon = newLon == -1 ? 0 : newLon;
            GeoPoint ngp = new GeoPoint(point.getLatitudeE6(), newLon);
            npoints.add(ngp);
        }
        points = npoints;
    }

    /**
     * Prints the raw E6 values, e.g. OsmdroidGSHHSHeader 10000000W>20000000E 50000000N>40000000S
     * Points: 5.
     */
    @Override
    public String toString() {
        return new StringBuffer()
                .append(OsmdroidGSHHSHeader.class.getSimpleName()).append(" ")
                .append(westE6).append("W>").append(eastE6).append("E ")
                .append(northE6).append("N>").append(southE6).append("S ")
                .append("Points: ").append(points.size()).toString();
    }

    /**
     * Vertices in order; clip and transformLongitude replace this list with a new one rather than
     * editing it.
     */
    public ArrayList<GeoPoint> points;

    /**
     * Bounds in E6 degrees, set by calculateBounds or the constructors and read by
     * doesSpan180Meridian.
     */
    public int northE6;
    public int southE6;
    public int eastE6;
    public int westE6;
    public int level;
    public int id;
}
