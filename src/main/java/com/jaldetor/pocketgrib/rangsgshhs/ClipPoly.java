/*
 * Clips a polygon, held as an ordered list of float points, to an axis-aligned rectangle using
 * four Sutherland–Hodgman passes: x against maxX, x against minX, y against maxY, then y against
 * minY. Each pass walks the ring's edges and builds a new vertex list, then replaces v with it, so
 * each later pass sees the ring already clipped by the earlier ones.
 */
package com.jaldetor.pocketgrib.rangsgshhs;

import android.graphics.PointF;

import java.util.Vector;

class ClipPoly {
    /**
     * Vertices in ring order; clip treats the last one as joined back to the first.
     */
    Vector<PointF> v;

    /**
     * A point lying exactly on a limit counts as inside, so it is kept and no cut point is made
     * there. When a pass leaves no vertices, the method returns early with v empty.
     */
    void clip (float minX, float minY, float maxX, float maxY) {
        ClipPoly newPoly = new ClipPoly();
        int numVerts = size();
        if (numVerts == 0)
            return;
        // Starting from the last vertex makes the first edge the closing one, from last to first,
        // so the ring stays closed in every pass.
        PointF oldVert = vertexAt(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            PointF newVert = vertexAt(i);
            boolean oldInside = (oldVert.x <= maxX);
            boolean newInside = (newVert.x <= maxX);
            if (oldInside != newInside) {
                // A crossing means the two x values differ, so the divisor is never zero. Example
                // with maxX 2: the edge from (0, 0) to (4, 2) gives the cut point (2, 0 + 2 * (2 -
                // 0) / 4) = (2, 1), and the outside end (4, 2) is dropped.
                PointF clipVert = new PointF(maxX, oldVert.y + (newVert.y - oldVert.y)*(maxX - oldVert.x)/(newVert.x - oldVert.x));
                newPoly.addVertex(clipVert);
            }
            if (newInside) {
                newPoly.addVertex(newVert);
            }
            oldVert = newVert;
        }
        // The clipped list replaces v before the next pass reads it through size and vertexAt.
        v = newPoly.v;
        newPoly = new ClipPoly();
        numVerts = size();
        if (numVerts == 0)
            return;
        oldVert = vertexAt(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            PointF newVert = vertexAt(i);
            boolean oldInside = (oldVert.x >= minX);
            boolean newInside = (newVert.x >= minX);
            if (oldInside != newInside) {
                PointF clipVert = new PointF(minX, oldVert.y + (newVert.y - oldVert.y)*(minX - oldVert.x)/(newVert.x - oldVert.x));
                newPoly.addVertex(clipVert);
            }
            if (newInside) {
                newPoly.addVertex(newVert);
            }
            oldVert = newVert;
        }
        v = newPoly.v;
        newPoly = new ClipPoly();
        numVerts = size();
        if (numVerts == 0)
            return;
        oldVert = vertexAt(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            PointF newVert = vertexAt(i);
            boolean oldInside = (oldVert.y <= maxY);
            boolean newInside = (newVert.y <= maxY);
            if (oldInside != newInside) {
                PointF clipVert = new PointF(oldVert.x + (newVert.x - oldVert.x)*(maxY - oldVert.y)/(newVert.y - oldVert.y), maxY);
                newPoly.addVertex(clipVert);
            }
            if (newInside) {
                newPoly.addVertex(newVert);
            }
            oldVert = newVert;
        }
        v = newPoly.v;
        newPoly = new ClipPoly();
        numVerts = size();
        if (numVerts == 0)
            return;
        oldVert = vertexAt(numVerts-1);
        for (int i = 0; i < numVerts; i++) {
            PointF newVert = vertexAt(i);
            boolean oldInside = (oldVert.y >= minY);
            boolean newInside = (newVert.y >= minY);
            if (oldInside != newInside) {
                PointF clipVert = new PointF(oldVert.x + (newVert.x - oldVert.x)*(minY - oldVert.y)/(newVert.y - oldVert.y), minY);
                newPoly.addVertex(clipVert);
            }
            if (newInside) {
                newPoly.addVertex(newVert);
            }
            oldVert = newVert;
        }
        v = newPoly.v;
        newPoly = new ClipPoly();
    }

    void addVertex(PointF p) {v.addElement(p);}

    int size() {return v.size();}

    PointF vertexAt(int i) {return v.elementAt(i);}

    ClipPoly() {
        v = new Vector<PointF>();
    }
}
