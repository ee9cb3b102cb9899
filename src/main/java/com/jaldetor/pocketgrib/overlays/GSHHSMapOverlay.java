/*
 * Draws shoreline and border outlines over an osmdroid map by two routes. draw takes the visible
 * corners from the projection and calls drawGSHHS, which strokes each polyline in gshhsHeaders
 * whose box meets the view; that list stays null until readGSHHSRimFile or readWDBFile loads a
 * file and swaps in pieces clipped to 10-degree sections. drawRANGS walks one-degree cells, finds
 * each cell's .cel offset in fullCatCache, decodes its opcodes and streams points through the
 * fillPixel and shorePixel buffers, flushing them as filled paths or polylines. These decoders
 * share celPos, rimPos, the first-point flags and setDetail's flags, and need setResolution to
 * have opened the files.
 */
package com.jaldetor.pocketgrib.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.jaldetor.pocketgrib.rangsgshhs.OsmdroidGSHHSHeader;
import com.jaldetor.pocketgrib.rangsgshhs.Polygon;
import com.jaldetor.pocketgrib.rangsgshhs.UnsignedByte;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * drawGSHHS and drawRANGS are synchronized on the instance, so two threads drawing with one
 * overlay take turns; the read and write methods are not synchronized.
 */
public class GSHHSMapOverlay extends Overlay implements MapOverlay {
    private static final String TAG = "GSHHSMapOverlay";

    /**
     * Allocated at the view's size on the first non-shadow draw and kept for later draws, even if
     * the view is later resized.
     */
    Bitmap bitmap;

    /**
     * Indices into mapColor; values 0 to 4 double as the polygon levels that setFillColor looks up
     * directly, while 5 to 7 select special colours.
     */
    private static int MAP_OCEAN = 0;
    private static int MAP_LAND = 1;
    private static int MAP_LAKES = 2;
    private static int MAP_ISLANDS_IN_LAKES = 3;
    private static int MAP_PONDS_ON_ISLANDS = 4;
    private static int MAP_OUTLINE = 5;
    private static int MAP_ERROR = 6;
    private static int MAP_UNKNOWN = 7;
    /**
     * Polygons stroked by drawGSHHS; null until readGSHHSRimFile or readWDBFile runs, after which
     * it holds the clipped pieces rather than the polygons as read.
     */
    private ArrayList<OsmdroidGSHHSHeader> gshhsHeaders;
    /**
     * 576 lists in row-major order, north to south then west to east, one per 10-by-10-degree box;
     * the write methods emit them in this order so the index file addresses a box by its position.
     */
    private ArrayList<ArrayList<OsmdroidGSHHSHeader>> gshhsSections;
    private Paint paint = new Paint();

    /* special files for use in compressed algorithms at higher resolutions */
    private RandomAccessFile hCEL;
    private RandomAccessFile hCAT;
    private RandomAccessFile hRIM;

    /**
     * Detail bitmask from setDetail: bit level+8 enables filling polygons of that level, bit level
     * enables their outline, and bit 0 also makes readCellSegment send every inline point to the
     * outline rather than only segment ends.
     */
    private int flags;
    private int clr;

    /**
     * Last opcode byte read outside the per-segment loop; zero means the cell has no polygon or
     * that the current nesting level has ended.
     */
    private int opcode;

    private boolean isDrawnQuickly = false;
    private boolean visible = false;

    // No resolution until the constructor's setResolution opens the files.
    private int resolution = 0;

    /**
     * True until the first point of the current ring arrives; that point picks the colour and
     * seeds slot 0 of its buffer, and x0/y0 remember it so drawRANGSPolygonC can close the ring.
     */
    private boolean firstFill = true;
    private boolean firstShore = true;
    /**
     * Index of the last used slot in each buffer, not a count: slot 0 holds the start point, so a
     * flush draws this value plus one points.
     */
    private int fillPixels = 0;
    private int shorePixels = 0;
    /**
     * 16384-slot buffers of screen pixels; when the last slot fills, bufferAddLine flushes and
     * continues the same ring from its latest point, so long rings are drawn in pieces.
     */
    private Point fillPixel[] = new Point[16384];
    private Point shorePixel[] = new Point[16384];

    private double x0Fill = 0;
    private double y0Fill = 0;
    private double x0Shore = 0;
    private double y0Shore = 0;
    /**
     * Cleared by setDetail(-2) and set by setDetail(-1); while false, every setDetail call drops
     * the fill bits and keeps only outline bits.
     */
    private boolean fillmap = true;

    private int mapColor[] = new int[8];

    /**
     * Caches keyed by byte position in the .cel file (celCache, celCache2) or the .rim file
     * (rimCache); celCache holds single opcodes and 4-byte counts, celCache2 holds 8-byte pairs.
     * Positions only mean something for one resolution, so setResolution empties them.
     */
    private LruCache<Integer, Integer> catCache = new LruCache<Integer, Integer>(32768);
    private LruCache<Integer, Integer> celCache = new LruCache<Integer, Integer>(65536);
    private LruCache<Integer, Point> celCache2 = new LruCache<Integer, Point>(65536);
    private LruCache<Integer, Vector<Point>> rimCache = new LruCache<Integer, Vector<Point>>(32768);
    /**
     * Read cursor into the .cel file shared by all RANGS decoding methods; each read advances it
     * by the bytes consumed, whether the value came from the file or a cache.
     */
    private int celPos = 0;
    private int catPos = 0;
    /**
     * Byte offset in the .rim file of the current rim run, taken from the .cel record minus 1.
     */
    private int rimPos = 0;

    private boolean useCatCache = true;
    private boolean useCelCache = true;
    private boolean useRimCache = true;

    /**
     * One entry per one-degree cell (180 rows × 360 columns = 64800), holding the byte offset of
     * that cell's data in the .cel file.
     */
    private int[] fullCatCache;

    /**
     * Map coordinates of the view's top-left and bottom-right pixels at the last draw.
     */
    IGeoPoint lastTopLeftScreen;
    IGeoPoint lastBottomRightScreen;

    private Context context;
    /**
     * Polygon and point counts from the last drawGSHHS, shown in draw's timing text.
     */
    private int lastDrawPolygons = 0;
    private int lastDrawPoints = 0;
    private float pixelDensity;

    /**
     * Fills both pixel buffers with Point objects, selects detail 1 (flags 1792: fill levels 0 to
     * 2, no outline bits), opens the RANGS files for resolution 4 and loads the default palette.
     */
    public GSHHSMapOverlay(Context ctx, float pixelDensity) {
        super(ctx);
        this.pixelDensity = pixelDensity;
        this.context = ctx;
        System.out.println("pixelDensity:" +pixelDensity);
        for (int i=0; i<16384; i++) {
            fillPixel[i] = new Point();
            shorePixel[i] = new Point();
        }

        setDetail(1);
        setResolution(4);

        initColors();
    }

    /**
     * Converts a cell point to degrees: p.x and p.y are micro-degrees and iLon is the multiple of
     * 360 from drawRANGSCell, so p.x = 359500000 with iLon = -360 gives dLon = -0.5. The first
     * point of a ring sets the fill colour from the level and starts the buffer; later points
     * extend it.
     */
    private void addFillPoint(int iLon, Point p, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {
        double dLon = iLon + p.x * 1.e-06;
        double dLat = p.y * 1.e-06;


        if (firstFill) {
            setFillColor(iLevel);
            paint.setColor(clr);
            // Restarting here flushes any leftover fill from a previous ring before seeding slot 0
            // with this point.
            bufferRestart(dLon, dLat, 1,c,osmdroidProjection, paint);
            firstFill = false;
            x0Fill = dLon;
            y0Fill = dLat;
        } else {
            bufferAddLine(dLon, dLat, 1,c,osmdroidProjection, paint);
        }
    }

    /**
     * Ends the current outline: bufferRestart draws what has accumulated and seeds a new run at
     * this point, which is drawn only if more points follow it.
     */
    private void addFinalShorePoint(int iLon, Point p, Canvas c, Projection osmdroidProjection, Paint paint) {
        double dLon = iLon + p.x * 1.e-06;
        double dLat = p.y * 1.e-06;

        bufferRestart(dLon, dLat, 0,c,osmdroidProjection, paint);
    }

    /**
     * Works like addFillPoint but for outlines, taking the colour from setShoreColor, so levels 0
     * to 4 all share the outline colour.
     */
    private void addShorePoint(int iLon, Point p, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {
        double dLon = iLon + p.x * 1.e-06;
        double dLat = p.y * 1.e-06;

        if (firstShore) {
            setShoreColor(iLevel);
            paint.setColor(clr);
            bufferRestart(dLon, dLat, 0,c,osmdroidProjection, paint);
            firstShore = false;
            x0Shore = dLon;
            y0Shore = dLat;
        } else {
            bufferAddLine(dLon, dLat, 0,c,osmdroidProjection, paint);
        }
    }

    /**
     * Projects the point to screen pixels and appends it to the fill buffer for any nonzero
     * iLevel, or to the shore buffer for zero; here the level only selects the buffer, not a
     * colour.
     */
    private void bufferAddLine(double dLon, double dLat, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {
        Point p = osmdroidProjection.toPixels(new GeoPoint((int)(dLat*1E6), (int)(dLon*1E6)), null);

        if (iLevel != 0) {
            fillPixels++;
            fillPixel[fillPixels] = p;
            // Flush once the last slot of the buffer has been used
            if (fillPixels == fillPixel.length - 1) {
                // Restarting with the same point draws slots 0 to 16383 and puts this point back
                // into slot 0, so the next piece joins the previous one without a gap.
                bufferRestart(dLon, dLat, iLevel, c, osmdroidProjection, paint);
            }
        } else {
            shorePixels++;
            shorePixel[shorePixels] = p;

            if (shorePixels == shorePixel.length - 1){
                bufferRestart(dLon, dLat, iLevel, c, osmdroidProjection, paint);
            }
        }
    }

    /**
     * Flushes one buffer (fill for nonzero iLevel, shore for zero) if it holds more than its start
     * point, then resets it with the given point in slot 0; a buffer holding only slot 0 is
     * dropped without drawing.
     */
    private void bufferRestart(double dLon, double dLat, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {
        if (iLevel != 0) {
            if (fillPixels != 0) {
                // fillPixels + 1 points, because slot 0 holds the start point.
                drawPolygon(c, new Polygon(fillPixel, fillPixels + 1), paint);
            }
            fillPixels = 0;
            Point p = osmdroidProjection.toPixels(new GeoPoint((int)(dLat*1E6), (int)(dLon*1E6)), null);
            fillPixel[fillPixels] = p;
        } else {
            if (shorePixels != 0) {
                drawPolyline(c, paint, shorePixel, shorePixels + 1);
            }
            shorePixels = 0;
            Point p = osmdroidProjection.toPixels(new GeoPoint((int)(dLat*1E6), (int)(dLon*1E6)), null);
            shorePixel[shorePixels] = p;
        }

    }

    /**
     * Reads the first four bytes of the array.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return byteArrayToInt(b, 0);
    }

    /**
     * Big-endian: b[offset] is the most significant byte, and each byte is masked to 0..255 before
     * shifting, so {0x00,0x00,0x01,0x02} gives 258 and four 0xFF bytes give -1.
     */
    public static int byteArrayToInt(byte[] b, int offset)
    {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Needs at least two vertices; the path runs from vertex 0 through every vertex and explicitly
     * back to vertex 0, and the paint's style remains FILL after the call.
     */
    private void drawPolygon(Canvas c, Polygon tmpPoly, Paint paint) {
        if (tmpPoly.getSides() < 2)
            return;
        else{
            paint.setStyle(Paint.Style.FILL);
            Path p = new Path();
            p.moveTo(tmpPoly.getPolyX()[0], tmpPoly.getPolyY()[0]);
            for (int i = 0; i < tmpPoly.getSides(); i++) {
                p.lineTo(tmpPoly.getPolyX()[i], tmpPoly.getPolyY()[i]);
            }
            p.lineTo(tmpPoly.getPolyX()[0], tmpPoly.getPolyY()[0]);
            c.drawPath(p, paint);
        }
    }

    /**
     * Draws one one-degree cell. Its index is (89 - iLat) * 360 + normalized longitude, so iLat =
     * 89, iLon = 0 is entry 0 and iLat = -90, iLon = 359 is 64799, the last one. A zero opcode at
     * the cell's offset means there is nothing to draw.
     */
    private void drawRANGSCell(int iLat, int iLon, Canvas c, Projection osmdroidProjection, Paint paint) {
        // Double modulo maps negatives into range: iLon = -1 gives (-1 % 360 + 360) % 360 = 359,
        // and iLonOffset = -360.
        int iLonNorm = ((iLon % 360) + 360) % 360;       // LON [0, 359]
        // Multiple of 360 between the requested and the normalized longitude
        int iLonOffset = iLon - iLonNorm;

        catPos = ((89 - iLat) * 360 + iLonNorm);
        celPos = fullCatCache[catPos];

        // The first byte at the cell's offset is the opcode; a cache hit skips the seek but still
        // advances celPos by one.
        if(useCelCache && celCache.get(celPos) != null) {
            opcode = celCache.get(celPos);
            celPos++;
        } else {
            try {
                hCEL.seek(celPos);
                opcode = (int) hCEL.readByte() & 0x000000ff;
                // Cache any read value
                celCache.put(celPos, opcode);
                celPos++;
            } catch (IOException e) {
                // A read error here terminates the whole process.
                System.exit(-1);
            }
        }
        // celPos now points at the 4-byte count that drawRANGSPolygonC reads first; the offset
        // keeps points for longitudes outside 0..359 in place, so cell -1 draws at -1..0 rather
        // than at 359..360.
        if (opcode != 0) drawRANGSPolygonC(0, iLonOffset, c, osmdroidProjection, paint);
    }

    /**
     * Decodes one polygon record at celPos: a little-endian point count, then opcode-prefixed
     * segments until a type 0 opcode, then it closes the rings and reads further opcodes,
     * recursing for each nonzero one until a zero ends this level. Each call resets firstFill and
     * firstShore, so a nested record starts new rings with its own colour.
     */
    private void drawRANGSPolygonC(int iLevel, int iLon, Canvas c, Projection osmdroidProjection, Paint paint) {
        int iOpcode, iCompleted, type, mask, level, fill, shore, cont;
        int iShorePoints;
        firstShore = true;
        firstFill = true;

        iCompleted = 0;
        byte[] countBytes = new byte[4];

        //  Read total number of points
        if (useCelCache && (celCache.get(celPos) != null)) {
            iShorePoints = celCache.get(celPos);
            celPos += 4;
        } else {
            iShorePoints = 0;
            try {
                hCEL.seek(celPos);
                hCEL.readFully(countBytes);
                iShorePoints = RANGSBytesToInt(countBytes);
                celCache.put(celPos, iShorePoints);
                celPos += 4;
            } catch (IOException e) {
                System.exit(-1);
            }
        }

        cont = 1;
        fill = shore = 0;
        iOpcode = 0;
        while (cont == 1) {
            if(useCelCache && celCache.get(celPos) != null) {
                iOpcode = celCache.get(celPos) & 0x000000ff;
                celPos++;
            } else {
                try {
                    hCEL.seek(celPos);
                    iOpcode = (int) hCEL.readByte() & 0x000000ff;
                    celCache.put(celPos, iOpcode);
                    celPos++;
                } catch (IOException e) {
                    System.exit(-1);
                }
            }

            /*  Figure out opcode   */
            type = iOpcode & 0x07;  // Lower three bits is type
            // The upper four bits give the level, 0 to 15 because opcodes are masked to one byte;
            // bit 3 is not examined. For opcode 0x13 the type is 3 and the level 1; with flags
            // 1792, fill = 1792 & (1 << 9) = 512 and shore = 1792 & 2 = 0.
            level = iOpcode >> 4;

            /*  Do we want this resolution and level?   */
            if (type != 0) {
                // fill and shore keep their previous values across a type 0 opcode, which ends the
                // loop.
                mask = level + 8;
                fill = flags & 0xffff & (1 << mask);
                shore = flags & 0xffff & (1 << level);
            }

            switch (type) {
                case 0:             /* Completed polygon    */
                    cont = 0;
                    break;
                // Types 1 to 6 give the number of inline 8-byte points that follow the opcode.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    /* GSHHS polygons */
                    readCellSegment(type, fill, shore, iShorePoints, iLon, level, c,osmdroidProjection, paint);
                    break;
                case 7:
                    // Type 7 refers to a run of points in the .rim file instead of holding them
                    // inline.
                    readRimSegment(fill, shore, iLon, level, c,osmdroidProjection, paint);
                    break;
                default:
                    break;
            }
        }
        /*  Explicitly close polygons   */
        if (!firstFill) {
            // Appending the saved first point closes the ring, and the restart draws it.
            bufferAddLine(x0Fill, y0Fill, 1,c,osmdroidProjection, paint);
            bufferRestart(x0Fill, y0Fill, 1,c,osmdroidProjection, paint);
        }
        if (!firstShore) {
            bufferAddLine(x0Shore, y0Shore, 0,c,osmdroidProjection, paint);
            bufferRestart(x0Shore, y0Shore, 0,c,osmdroidProjection, paint);
        }
        // Each nonzero opcode after the polygon opens a nested record at the next level, whose
        // count and segments follow directly in the .cel stream.
        while (iCompleted == 0) {
            if (useCelCache && (celCache.get(celPos) != null)) {
                opcode = celCache.get(celPos);
                celPos++;
            } else {
                try {
                    hCEL.seek(celPos);
                    opcode = (int) hCEL.readByte() & 0x000000ff;
                    // Cache any read value
                    celCache.put(celPos, opcode);
                    celPos++;
                } catch (IOException e) {
                }
            }
            if (opcode == 0) {
                // A zero ends this level: both buffers are flushed of anything left and given a
                // placeholder start point in slot 0, which the next ring's first point overwrites.
                bufferRestart(0, 0, 1,c,osmdroidProjection, paint);
                bufferRestart(0, 0, 0,c,osmdroidProjection, paint);
                iCompleted = 1;
            } else {
                drawRANGSPolygonC(iLevel + 1, iLon, c, osmdroidProjection, paint);
            }
        }
    }

    /**
     * Ocean, lakes and ponds share one value and land and islands in lakes share another, so
     * successive nesting levels alternate between two colours; every entry has alpha 0xff.
     */
    private void initColors() {
        this.mapColor[MAP_OCEAN] = 0xffa4bede;
        this.mapColor[MAP_LAND] = 0xffefe3c5;
        this.mapColor[MAP_LAKES] = 0xffa4bede;
        this.mapColor[MAP_ISLANDS_IN_LAKES] = 0xffefe3c5;
        this.mapColor[MAP_PONDS_ON_ISLANDS] = 0xffa4bede;
        this.mapColor[MAP_OUTLINE] = 0xff000000;
        this.mapColor[MAP_ERROR] = 0xffffff00;
        this.mapColor[MAP_UNKNOWN] = 0xffffffff;
    }

    /**
     * Opens rangs_<resolution>.cel and .cat and gshhs_<resolution>.rim in the 'gshhs' folder of
     * the app's external files directory, returning 0 if any of them fails to open and 1
     * otherwise. Between those opens the whole .cat file is read in sequence into fullCatCache;
     * errors there are only printed.
     */
    private int openRANGSFiles() {
        try {
            // Open access to cel-file
            File f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "rangs_" + String.valueOf(this.resolution) + ".cel");
            hCEL = new RandomAccessFile(f, "r");
            // Open access to cat-file
            f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "rangs_" + String.valueOf(this.resolution) + ".cat");
            hCAT = new RandomAccessFile(f, "r");
        }
        catch(IOException e)
        {
            return 0;
        }
        FileInputStream fis = null;

        try
        {
            File f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "rangs_" + String.valueOf(this.resolution) + ".cat");
            fis = new FileInputStream(f);
            System.out.println("Total file size to read (in bytes) : "
                    + fis.available());

            byte[] b = new byte[4];

            // 64800 = 180 latitude rows × 360 longitude columns, matching the indexing in
            // drawRANGSCell.
            fullCatCache = new int[64800];
            int cnt = 0;

            while (fis.read(b) != -1)
            {
                // Cache any read value
                int val = RANGSBytesToInt(b) - 1;
                fullCatCache[cnt] = val;
                cnt++;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try{
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            File f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "gshhs_" + String.valueOf(this.resolution) + ".rim");
            hRIM = new RandomAccessFile(f, "r");
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    /**
     * Reads type inline points (8 bytes each, little-endian x then y) and sends each to the fill
     * buffer when fill is set and to the shore buffer when shore is set. Without flag bit 0 and
     * with iShorePoints not negative, only the first point extends the outline and the last one
     * flushes it: for type 3, point 1 is added, point 2 skipped, and point 3 draws the outline and
     * starts a new run. For type 1 only the first-point branch runs.
     */
    private void readCellSegment(int type, int fill, int shore, int iShorePoints, int iLon, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {
        int i;
        Point p = new Point(0,0);
        byte[] xBytes = new byte[4];
        byte[] yBytes = new byte[4];

        Point cached = null;
        for (i = 1; i <= type; i++) {
            if (useCelCache && celCache2.get(celPos) != null) {
                cached = celCache2.get(celPos);
                p.x = cached.x;
                p.y = cached.y;
                celPos += 8;
            } else {
                try {
                    hCEL.seek(celPos);
                    hCEL.readFully(xBytes);
                    hCEL.readFully(yBytes);

                    p.x = RANGSBytesToInt(xBytes);
                    p.y = RANGSBytesToInt(yBytes);
                    // Cache any read value
                    celCache2.put(celPos, new Point(p));
                    celPos += 8;
                } catch (IOException e) {
                }
            }
            if (fill != 0) {
                addFillPoint(iLon, p, iLevel,c,osmdroidProjection, paint);
            }
            if (shore != 0) {
                if ((flags & 0x0001) != 0) {
                    addShorePoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                } else if (iShorePoints >= 0) {
                    if (i == 1) {
                        addShorePoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                    } else if (i == type) {
                        addFinalShorePoint(iLon, p,c,osmdroidProjection, paint);
                    }
                }
            }
        }
    }

    /**
     * The 8-byte .cel record holds a 1-based rim offset and a point count; a zero count draws
     * nothing. The points then come from rimCache or from the .rim file and feed the fill and
     * shore buffers like inline points. For offset 101 and count 3, bytes 100 to 123 are read and
     * rimPos ends at 124 on either path.
     */
    private void readRimSegment(int fill, int shore, int iLon, int iLevel, Canvas c, Projection osmdroidProjection, Paint paint) {

        Point p = new Point(0,0);
        Point cached = null;
        /*  Get bytes and convert to int etc    */
        byte[] xBytes = new byte[4];
        byte[] yBytes = new byte[4];
        int iRimPoints;

        //  Rim is in different file, just compute position
        byte[] offsetBytes = new byte[4];
        byte[] countBytes = new byte[4];
        if (useCelCache && celCache2.get(celPos) != null) {
            cached =  celCache2.get(celPos);
            rimPos = cached.x;
            iRimPoints = cached.y;
            celPos += 8;
        } else {
            iRimPoints = 0;
            try {
                hCEL.seek(celPos);
                hCEL.readFully(offsetBytes);
                hCEL.readFully(countBytes);
                rimPos = RANGSBytesToInt(offsetBytes) - 1;
                iRimPoints = RANGSBytesToInt(countBytes);
                // The cached offset is already adjusted, so a cache hit does not subtract 1 again.
                celCache2.put(celPos, new Point(rimPos, iRimPoints));
                celPos += 8;
            } catch (IOException e) {
            }
        }

        if (iRimPoints == 0) {
            /* Nothing on rim */
            return;
        }
        if (useRimCache && (rimCache.get(rimPos) != null)) {
            Enumeration<Point> e = rimCache.get(rimPos).elements();
            while (e.hasMoreElements()) {
                p = e.nextElement();
                if (fill != 0) {
                    addFillPoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                }
                if (shore != 0) {
                    addShorePoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                }
                // Advancing per point leaves rimPos where the uncached path leaves it.
                rimPos += 8;
            }
        } else {
            Vector<Point> vTmpRimPoints = new Vector<Point>(iRimPoints);
            try {
                hRIM.seek(rimPos);
            } catch (IOException e) {
            }

            for (int i = 0; i < iRimPoints; i++) {
                try {
                    hRIM.readFully(xBytes);
                    hRIM.readFully(yBytes);
                } catch (IOException e) {
                }
                p.x = RANGSBytesToInt(xBytes);
                p.y = RANGSBytesToInt(yBytes);
                // Cache any read value
                vTmpRimPoints.addElement(new Point(p));
                if (fill != 0) {
                    addFillPoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                }
                if (shore != 0) {
                    addShorePoint(iLon, p, iLevel,c,osmdroidProjection, paint);
                }
            }
            // Keyed by the start offset, before it is advanced on the next line.
            rimCache.put(rimPos, vTmpRimPoints);
            rimPos += iRimPoints * 8;
        }
    }

    /**
     * Levels 0 to 4 index mapColor directly (ocean, land, lakes, islands in lakes, ponds on
     * islands), level 17 gets the error colour and any other level gets the unknown colour.
     */
    private void setFillColor(int iLevel) {
        if (iLevel <= 4)
            this.clr = this.mapColor[iLevel];
        else if (iLevel == 17)
            this.clr = this.mapColor[MAP_ERROR];
        else
            this.clr = this.mapColor[MAP_UNKNOWN];
    }

    /**
     * Uses the same level ranges as setFillColor, but levels 0 to 4 all get the outline colour.
     */
    private void setShoreColor(int iLevel) {
        if (iLevel <= 4)
            this.clr = this.mapColor[MAP_OUTLINE];
        else if (iLevel == 17)
            this.clr = this.mapColor[MAP_ERROR];
        else
            this.clr = this.mapColor[MAP_UNKNOWN];
    }

    /**
     * Closes each file that was ever opened and ignores close errors; the fields keep pointing at
     * the closed files until openRANGSFiles replaces them. Returns 1 in every case.
     */
    public int closeRANGSFiles() {
        /* close all the files */
        try {
            if (hCEL != null)
                hCEL.close();
        } catch (IOException e) {
        }
        try {
            if (hCAT != null)
                hCAT.close();
        } catch (IOException e) {
        }
        try {
            if (hRIM != null)
                hRIM.close();
        } catch (IOException e) {
        }
        return 1;
    }

    /**
     * Skips the shadow pass, draws the GSHHS outlines for the visible box, then prints the elapsed
     * milliseconds and the polygon and point counts in red at the top left, using the shared
     * paint.
     */
    @Override
    public void draw(Canvas c, final MapView view, boolean shadow) {
        if (shadow){ return;}

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Date d = new Date();

        // The top-left corner gives the west longitude and north latitude, and the bottom-right
        // corner the east and south; they are passed in drawGSHHS's order of min lon, max lat, max
        // lon, min lat.
        lastTopLeftScreen = view.getProjection().fromPixels(0, 0);
        lastBottomRightScreen = view.getProjection().fromPixels(view.getWidth(), view.getHeight());

        drawGSHHS(c, view.getProjection(), lastTopLeftScreen.getLongitudeE6(), lastTopLeftScreen.getLatitudeE6(), lastBottomRightScreen.getLongitudeE6(), lastBottomRightScreen.getLatitudeE6());

        paint.setColor(Color.RED);
        paint.setStrokeWidth(1f*pixelDensity);
        paint.setTextSize(12f*pixelDensity);
        String showString = new Date().getTime() - d.getTime() + "ms " + this.lastDrawPolygons + "poly" + this.lastDrawPoints +"pnts";
        c.drawText(showString, 15f*pixelDensity,15f*pixelDensity, paint);
    }

    /**
     * Paints the whole canvas in the ocean colour, then strokes every header with points whose box
     * overlaps the view: north above the minimum latitude, south below the maximum, and longitude
     * spans intersecting per MathUtils. Level 2 headers are drawn red at 3 × pixelDensity with
     * green vertex dots of radius 4 × pixelDensity, and all others black at 1 × with yellow dots
     * of radius 2 ×. Returns -1 in every case.
     */
    public synchronized int drawGSHHS(final Canvas canvas, final Projection pj, int iLonMinIn, int iLatMaxIn, int iLonMaxIn, int iLatMinIn) {
        Paint p = new Paint();
        p.setStrokeWidth(1f*pixelDensity);
        p.setColor(this.getColor(MAP_OCEAN));
        p.setTextSize(8f*pixelDensity);


        canvas.drawPaint(p);

        Paint textPaint = new Paint();
        textPaint.setStrokeWidth(1f*pixelDensity);
        textPaint.setColor(Color.MAGENTA);
        textPaint.setTextSize(9f*pixelDensity);

        Paint pointPaint = new Paint();
        pointPaint.setStrokeWidth(1f*pixelDensity);
        pointPaint.setColor(Color.RED);

        this.lastDrawPolygons = 0;
        this.lastDrawPoints =0;

        for (OsmdroidGSHHSHeader header : gshhsHeaders) {
            if (header.points.size() == 0)
                continue;
            if (header.northE6 > iLatMinIn && header.southE6 < iLatMaxIn && MathUtils.longitudeE6SpansIntersect(header.westE6, header.eastE6, iLonMinIn, iLonMaxIn)) {
                p.setColor(this.getColor(header.level));
                p.setColor(Color.BLACK);
                if(header.level == 2) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3f * pixelDensity);
                    p.setColor(Color.RED);
                    pointPaint.setColor(Color.GREEN);
                } else {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1f * pixelDensity);
                    p.setColor(Color.BLACK);
                    pointPaint.setColor(Color.YELLOW);
                }

                Path m = new Path();
                m.incReserve(header.points.size());
                // The path starts at the first point and lineTo visits every point, including the
                // first again; it is not closed, so the ends meet only if the data repeats the
                // first point.
                Point start =  pj.toPixels(header.points.get(0), null);
                m.moveTo(start.x, start.y);
                for (GeoPoint point : header.points) {
                    Point p1 = pj.toPixels(point, null);
                    m.lineTo(p1.x, p1.y);
                    this.lastDrawPoints++;
                    canvas.drawCircle(p1.x,p1.y,(header.level == 2 ? 4 :2)*pixelDensity, pointPaint);
                }

                canvas.drawPath(m, p);
                this.lastDrawPolygons++;
            }
        }

        return -1;
    }

    /**
     * Strokes nodes[0] to nodes[points-1] as one open path with the given paint; as in
     * drawPolygon, the first lineTo goes to nodes[0] itself.
     */
    public void drawPolyline(Canvas c, Paint paint, Point nodes[], int points){
        Path tmpPath = new Path();
        tmpPath.moveTo(nodes[0].x, nodes[0].y);
        for (int i=0; i<points;i++){
            tmpPath.lineTo(nodes[i].x, nodes[i].y);
        }
        c.drawPath(tmpPath, paint);
    }

    /**
     * Draws every one-degree cell covering the box, rows from north to south and columns from west
     * to east. A box crossing 180 (min lon greater than max lon) is unwrapped by subtracting 360
     * from the west edge: 170 to -170 becomes -190 to -170, and drawRANGSCell maps column -190
     * back to data column 170. Returns -1 in every case.
     */
    public synchronized int drawRANGS(Canvas c, Projection osmdroidProjection, float minLonF, float maxLatF, float maxLonF, float minLatF) {

        Paint paint = new Paint();
        paint.setStrokeWidth(1f);
        if (minLonF > maxLonF)
            minLonF = minLonF - 360f;
        // Degenerate spans are widened to 0.001 degrees: equal latitudes of 45.0 become 44.999 to
        // 45.0, which covers rows 44 and 45.
        if (Math.abs(maxLatF - minLatF) < 0.001)
            minLatF = maxLatF - 0.001f;

        if (Math.abs(minLonF - maxLonF) < 0.001)
            maxLonF = minLonF + 0.001f;

        // Rounding outward includes partly visible cells: minLon 10.3 and maxLon 12.1 give columns
        // 10 to 13.
        int iMinLon = (int) Math.floor(minLonF);
        int iMaxLon = (int) Math.ceil(maxLonF);
        int iMaxLat = (int) Math.ceil(maxLatF);
        int iMinLat = (int) Math.floor(minLatF);

        for (int i = iMaxLat; i >= iMinLat; i--) {
            for (int j = iMinLon; j <= iMaxLon; j++) {
                drawRANGSCell(i, j, c, osmdroidProjection, paint);
            }
        }

        return -1;
    }


    /**
     * Reads gshhs_c.b as 44-byte headers (eleven big-endian ints: id, point count, flags, west,
     * east, south, north, area, full area, container, ancestor), each followed by count lon/lat
     * pairs in micro-degrees. The level is the low byte of flags. Headers with points are kept and
     * clipped into 10-degree boxes, and the clipped copies replace gshhsHeaders before
     * writeCompactGSHHSFile is called; an IOException skips both steps.
     */
    public void readGSHHSRimFile() {
        FileInputStream fis = null;

        try
        {
            File f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "gshhs_c.b");
            fis = new FileInputStream(f);
            System.out.println("Total file size to read (in bytes) : "
                    + fis.available());

            byte[] headerBytes = new byte[44];
            byte[] pointBytes = new byte[8];

            gshhsHeaders = new ArrayList<OsmdroidGSHHSHeader>();
            int cnt = 0;
            while (fis.read(headerBytes) != -1)
            {

                int id = RANGSBytesToInt(headerBytes, 0);
                int points = byteArrayToInt(headerBytes, 4);
                int flags = RANGSBytesToInt(headerBytes, 8);
                int westL = RANGSBytesToInt(headerBytes, 12);
                int eastL = RANGSBytesToInt(headerBytes, 16);
                int southL = RANGSBytesToInt(headerBytes, 20);
                int northL = RANGSBytesToInt(headerBytes, 24);
                int area = RANGSBytesToInt(headerBytes, 28);
                int areaFull = RANGSBytesToInt(headerBytes, 32);
                int container = RANGSBytesToInt(headerBytes, 36);
                int ancestor = RANGSBytesToInt(headerBytes, 40);

                OsmdroidGSHHSHeader header = new OsmdroidGSHHSHeader(northL, southL, eastL, westL);

                int level = flags & 0xff;
                header.level = level;

                header.id = id;

                for(int i = 0; i< points; i++)
                {
                    fis.read(pointBytes);
                    int lonE6 = RANGSBytesToInt(pointBytes, 0);
                    int latE6 = RANGSBytesToInt(pointBytes, 4);
                    GeoPoint geoPoint = new GeoPoint(latE6, lonE6);
                    header.points.add(geoPoint);
                }
                if(header.points.size() > 0) {
                    // For id 4, two points on latitude -90 are appended after the file's points,
                    // one just above longitude -180 and one at 180.
                    if (id == 4) {
                        header.points.add(new GeoPoint(-90 * 1000000, -180 * 1000000 + 1));
                        header.points.add(new GeoPoint(-90 * 1000000, (180) * 1000000));
                    }
                    this.gshhsHeaders.add(header);
                    cnt++;
                }
            }


            ArrayList<OsmdroidGSHHSHeader> allClipped = new ArrayList<OsmdroidGSHHSHeader>();
            Log.d(TAG, cnt + " polygons read");

            gshhsSections = new ArrayList<ArrayList<OsmdroidGSHHSHeader>>();
            // y runs from 7 down to -8 and x from -18 to 17, giving 576 boxes from the 70..80 band
            // down to -80..-70, west to east; latitudes beyond ±80 fall in no box. Each box's
            // north edge stops one micro-degree short: x = 0, y = 0 covers longitude 0 to
            // 10,000,000 and latitude 0 to 9,999,999.
            for (int y = 7; y > -9; y--) {
                for (int x = -18; x < 18; x++) {
                    ArrayList<OsmdroidGSHHSHeader> section = new ArrayList<OsmdroidGSHHSHeader>();
                    for (OsmdroidGSHHSHeader header : gshhsHeaders) {

                        // Clip by copy
                        OsmdroidGSHHSHeader clipped = new OsmdroidGSHHSHeader(header);
                        // A header crossing several boxes yields one clipped copy per box, so the
                        // list that replaces gshhsHeaders can be longer than the one read.
                        clipped.clip(x * 10 * 1000000, y * 10 * 1000000, x * 10 * 1000000 + 10 * 1000000, y * 10 * 1000000 + 10 * 1000000 - 1);
                        if ((clipped.points.size() > 0)) {
                            allClipped.add(clipped);
                            section.add(clipped);
                        }
                    }
                    gshhsSections.add(section);
                }

            }
            Log.d(TAG, allClipped.size() + " new polygons");
            this.gshhsHeaders = allClipped;
            writeCompactGSHHSFile();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try{
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes two files to the public Downloads directory: a data file where each polygon is six
     * big-endian ints (point count, level, west, east, south, north) followed by lon, lat pairs,
     * and an index with one int per section giving the byte offset of that section's first
     * polygon. pos counts ints, so a first section holding one 3-point polygon makes the second
     * index entry (6 + 3 × 2) × 4 = 48. Needs gshhsSections from a read method.
     */
    public void writeCompactGSHHSFile() {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gshhs_c_compact_10.b");
        File idx = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gshhs_c_compact_10.idx");
        try (DataOutputStream out_data = new DataOutputStream(new FileOutputStream(f));
             DataOutputStream out_idx = new DataOutputStream(new FileOutputStream(idx))) {
            int pos = 0;
            int nPoints =0;
            for (ArrayList<OsmdroidGSHHSHeader> section : gshhsSections){
                //Save index
                out_idx.writeInt(pos * 4);
                for (OsmdroidGSHHSHeader header : section) {
                    out_data.writeInt(header.points.size());
                    out_data.writeInt(header.level);
                    out_data.writeInt(header.westE6);
                    out_data.writeInt(header.eastE6);
                    out_data.writeInt(header.southE6);
                    out_data.writeInt(header.northE6);
                    pos += 6;
                    for (GeoPoint point : header.points) {
                        out_data.writeInt(point.getLongitudeE6());
                        out_data.writeInt(point.getLatitudeE6());
                        pos += 2;
                        nPoints++;
                    }
                }
            }
            out_data.close();
            out_idx.close();
            Log.d(TAG, "Written " + this.gshhsHeaders.size() + " polygons and " + nPoints + " points with size "+f.length()+" bytes");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same record and index layout as writeCompactGSHHSFile under wdb file names, written
     * from whatever gshhsSections currently holds; readWDBFile fills the sections with border data
     * but does not call this method.
     */
    public void writeCompactWDBFile() {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wdb_c_compact_10.b");
        File idx = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wdb_c_compact_10.idx");
        try (DataOutputStream out_data = new DataOutputStream(new FileOutputStream(f));
             DataOutputStream out_idx = new DataOutputStream(new FileOutputStream(idx))) {
            int pos = 0;
            int nPoints =0;
            for (ArrayList<OsmdroidGSHHSHeader> section : gshhsSections){
                //Save index
                out_idx.writeInt(pos * 4);
                for (OsmdroidGSHHSHeader header : section) {
                    out_data.writeInt(header.points.size());
                    out_data.writeInt(header.level);
                    out_data.writeInt(header.westE6);
                    out_data.writeInt(header.eastE6);
                    out_data.writeInt(header.southE6);
                    out_data.writeInt(header.northE6);
                    pos += 6;
                    for (GeoPoint point : header.points) {
                        out_data.writeInt(point.getLongitudeE6());
                        out_data.writeInt(point.getLatitudeE6());
                        pos += 2;
                        nPoints++;
                    }
                }
            }
            out_data.close();
            out_idx.close();
            Log.d(TAG, "Written " + this.gshhsHeaders.size() + " polygons and " + nPoints + " points with size "+f.length()+" bytes");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Big-endian read of four bytes at offset: {0,0,1,2} gives 1 × 256 + 2 = 258.
     */
    private static int RANGSBytesToInt(byte[] buf, int offset) {
        return UnsignedByte.toInt(buf[offset+0]) * (1<<24) + UnsignedByte.toInt(buf[offset+1]) * (1<<16) + UnsignedByte.toInt(buf[offset+2]) * (1<<8) + UnsignedByte.toInt(buf[offset+3]);
    }

    /**
     * Little-endian read of the first four bytes, the order used for the .cat, .cel and .rim
     * values: {2,1,0,0} gives 2 + 1 × 256 = 258.
     */
    private static int RANGSBytesToInt(byte[] val) {
        return UnsignedByte.toInt(val[3]) * (1<<24) + UnsignedByte.toInt(val[2]) * (1<<16) + UnsignedByte.toInt(val[1]) * (1<<8) + UnsignedByte.toInt(val[0]);
    }


    /**
     * Reads wdb_borders_c.b with the same 44-byte header and 8-byte point layout as
     * readGSHHSRimFile, nudges each point, drops polygons that touch the excluded region, sets
     * kept ones to level 2, then splits them into open pieces per 10-degree box with
     * clipToPolylines. The pieces replace gshhsHeaders and are all set to MAP_OUTLINE, so
     * drawGSHHS draws them in the black style. Unlike readGSHHSRimFile, it writes no file.
     */
    public void readWDBFile() {
        FileInputStream fis = null;

        try
        {
            File f = new File(this.context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"gshhs", "wdb_borders_c.b");
            fis = new FileInputStream(f);
            System.out.println("Total file size to read (in bytes) : "
                    + fis.available());

            byte[] headerBytes = new byte[44];
            byte[] pointBytes = new byte[8];

            gshhsHeaders = new ArrayList<OsmdroidGSHHSHeader>();
            int cnt = 0;
            int cntbig = 0;

            while (fis.read(headerBytes) != -1)
            {

                int id = RANGSBytesToInt(headerBytes, 0);
                int points = byteArrayToInt(headerBytes, 4);
                int flags = RANGSBytesToInt(headerBytes, 8);
                int westL = RANGSBytesToInt(headerBytes, 12);
                int eastL = RANGSBytesToInt(headerBytes, 16);
                int southL = RANGSBytesToInt(headerBytes, 20);
                int northL = RANGSBytesToInt(headerBytes, 24);
                int area = RANGSBytesToInt(headerBytes, 28);
                int areaFull = RANGSBytesToInt(headerBytes, 32);
                int container = RANGSBytesToInt(headerBytes, 36);
                int ancestor = RANGSBytesToInt(headerBytes, 40);

                OsmdroidGSHHSHeader header = new OsmdroidGSHHSHeader(northL, southL, eastL, westL);

                int level = flags & 0xff;
                header.level = level;

                header.id = id;
                boolean interesting = true;

                for(int i = 0; i< points; i++) {
                    fis.read(pointBytes);

                    // Latitude moves one micro-degree north, and a longitude on a 10-degree
                    // meridian moves one west: 20,000,000 becomes 19,999,999 and 0 becomes -1.
                    int latE6 = RANGSBytesToInt(pointBytes, 4) + 1;
                    int lonE6 = RANGSBytesToInt(pointBytes, 0);

                    if (lonE6 % 10000000 == 0)
                        lonE6 -= 1;

                    GeoPoint geoPoint = new GeoPoint(latE6, lonE6);
                    header.points.add(geoPoint);

                    // Skip polygons with any point inside this region
                    if(MathUtils.betweenLongitudesE6Inclusive(geoPoint.getLongitudeE6(), 165000000, 178000000) && MathUtils.betweenInclusiveE6(geoPoint.getLatitudeE6(), 50000000, 60000000)) {
                        // Reading continues after the flag is cleared, so the stream stays lined
                        // up on the next header.
                        interesting = false;
                    }

                }
                if(header.points.size() > 0 && interesting) {

                    header.level = 2;
                    this.gshhsHeaders.add(header);
                    cnt++;
                }

                // Counted for every header read, kept or not, and used only in the log.
                if (header.eastE6 - header.westE6 > 30000000 || header.northE6 - header.southE6 > 30000000)
                    cntbig += 1;
            }




            ArrayList<OsmdroidGSHHSHeader> allClipped = new ArrayList<OsmdroidGSHHSHeader>();
            for(OsmdroidGSHHSHeader header : gshhsHeaders)
                header.calculateBounds();

            Log.d(TAG, cnt + " polygons read");

            gshhsSections = new ArrayList<ArrayList<OsmdroidGSHHSHeader>>();
            for (int y = 7; y > -9; y--) {
                for (int x = -18; x < 18; x++) {
                    ArrayList<OsmdroidGSHHSHeader> section = new ArrayList<OsmdroidGSHHSHeader>();
                    for (OsmdroidGSHHSHeader header : gshhsHeaders) {

                        // Clip by copy
                        ArrayList<OsmdroidGSHHSHeader> clippedSections = header.clipToPolylines(x * 10 * 1000000, y * 10 * 1000000, x * 10 * 1000000 + 10 * 1000000, y * 10 * 1000000 + 10 * 1000000 - 1);
                        section.addAll(clippedSections);
                        allClipped.addAll(clippedSections);
                    }
                    gshhsSections.add(section);
                }

            }
            Log.d(TAG, allClipped.size() + " new polygons");
            Log.d(TAG, "countBig: " + cntbig + " polygons");
            this.gshhsHeaders = allClipped;

            for(OsmdroidGSHHSHeader header : this.gshhsHeaders)
                header.level = MAP_OUTLINE;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try{
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * type must be one of the eight MAP_* indices; colours are read when drawing, so a change
     * shows on the next draw.
     */
    public void setColor(int type, int col) {
        if (this.mapColor[type] != col) {
            this.mapColor[type] = col;
        }
    }

    /**
     * Detail 0 to 3 sets fill bits for levels 0–1, 0–2, 0–3 and 0–4 (768, 1792, 3840, 7936) with
     * no outline bits; -1 turns the current outline bits plus bit 0 into fill bits, so 6 becomes 7
     * << 8 = 1792; -2 and unlisted values leave the switch alone. While fillmap is false, the fill
     * byte is shifted down and masked with 30, keeping outline bits 1 to 4: 1792 becomes 7 & 30 =
     * 6, outlines for levels 1 and 2.
     */
    public void setDetail(int pDetail) {
        if (pDetail == -1) fillmap = true;
        if (pDetail == -2) fillmap = false;

        switch (pDetail) {
            case -1:		/* Derived detail */
                flags = (1 | flags) << 8;
                break;
            case 0:			/* Lowest resolution */
                flags = 768;
                break;
            case 1:			/* Low resolution */
                flags = 1792;
                break;
            case 2:			/* Medium resolution */
                flags = 3840;
                break;
            case 3:			/* High resolution */
                flags = 7936;
                break;
            default:
                break;
        }

        if (!fillmap)
            flags = ((flags >> 8) & 30);
    }

    /**
     * Does nothing when the resolution is unchanged. Otherwise every position-keyed cache and
     * fullCatCache are dropped, since offsets differ between file sets, and the files are closed
     * and reopened for the new value, which rebuilds fullCatCache.
     */
    public void setResolution(int resKM) {
        if (resKM != this.resolution) {
            this.resolution = resKM;
            if (useCelCache)
                celCache.evictAll();
            if (useCelCache)
                celCache2.evictAll();
            if (useCatCache) {
                catCache.evictAll();
                fullCatCache = null;
            }
            if (useRimCache) rimCache.evictAll();
            closeRANGSFiles();
            openRANGSFiles();
        }
    }

    /**
     * iLev must be 0 to 7.
     */
    public int getColor(int iLev) {
        return this.mapColor[iLev];
    }

    @Override
    public boolean isDrawnQuickly() {
        return this.isDrawnQuickly;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setDrawnQuickly(boolean drawnQuickly) {
        this.isDrawnQuickly = drawnQuickly;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
