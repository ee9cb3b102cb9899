/*
 * Draws a land-and-water base map from shoreline polygons stored in bundled raw resources. The
 * first draw while visible starts a background load of three polygon sets, the set used below zoom
 * 6 first, and draws are skipped until that set exists. A full draw renders every polygon whose
 * bounds meet the view, plus a 100-pixel margin, into an offscreen bitmap and copies it to the
 * screen. When quick drawing is on, later draws only stretch that bitmap to where its saved corner
 * coordinates now project. Fill colours come from a static table indexed by each polygon's level.
 */
package com.jaldetor.pocketgrib.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.rangsgshhs.OsmdroidGSHHSHeader;
import com.jaldetor.pocketgrib.rangsgshhs.UnsignedByte;
import com.jaldetor.pocketgrib.weather.utilities.MathUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class SectionGSHHSMapOverlay extends Overlay implements MapOverlay {

    private static final String TAG = SectionGSHHSMapOverlay.class.getSimpleName();
    /**
     * Offscreen render of the view plus 100 pixels on every side, created on the first draw that
     * has data and reused after that.
     */
    Bitmap bitmap;
    /**
     * Geographic corners of that bitmap at the last full draw; quick draws project them to place
     * the bitmap.
     */
    IGeoPoint lastTopLeftScreen;
    IGeoPoint lastBottomRightScreen;
    private Paint paint = new Paint();
    /**
     * Polygon and point counts of the last drawGSHHS call, reset at its start.
     */
    private int lastDrawPolygons = 0;
    private int lastDrawPoints = 0;
    private float pixelDensity;
    /**
     * Level numbers index mapColor; the level read from each polygon record is used as the index
     * directly, so it must lie between 0 and 7.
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
     * Static, so a colour changed through setColor applies to every instance.
     */
    private static int[] mapColor = new int[8];

    /**
     * When true and a full draw has already happened, draw reuses the bitmap instead of rendering
     * again.
     */
    private boolean isDrawnQuickly = false;


    /**
     * All three stay null until the background load assigns them.
     */
    private ArrayList<OsmdroidGSHHSHeader> dataLow;
    private ArrayList<OsmdroidGSHHSHeader> data;
    private ArrayList<OsmdroidGSHHSHeader> wdbHeadersLow;
    private boolean visible = false;

    /**
     * Together these make draw start the background load only once.
     */
    private boolean isLoadingMapData = false;
    private boolean hasLoadedMapData = false;

    static {
             //           AARRGGBB
        mapColor[MAP_OCEAN] = 0xffa4bede;
        mapColor[MAP_LAND] = 0xffefe3c5;
        mapColor[MAP_LAKES] = 0xffa4bede;
        mapColor[MAP_ISLANDS_IN_LAKES] = 0xffefe3c5;
        mapColor[MAP_PONDS_ON_ISLANDS] = 0xffa4bede;
        mapColor[MAP_OUTLINE] = 0xffbbbbbb;
        mapColor[MAP_ERROR] =   0xffffff00;
        mapColor[MAP_UNKNOWN] = 0xffffffff;
    }

    /**
     * Its context opens the raw resources during loading.
     */
    private final MapView mapView;



    public SectionGSHHSMapOverlay(Context applicationContext, MapView mapView, float pixelDensity) {
        super(applicationContext);


        this.pixelDensity = pixelDensity;
        this.mapView = mapView;

    }

    /**
     * Little-endian: bytes[0] is the low byte, so bytes 1, 0, 0, 0 give 1.
     */
    private int RANGSBytesToInt(byte[] bytes) {
        return UnsignedByte.toInt(bytes[3]) * 256 * 256 * 256 +
                UnsignedByte.toInt(bytes[2])     * 256 * 256 +
                UnsignedByte.toInt(bytes[1])                 * 256 +
                UnsignedByte.toInt(bytes[0]);
    }



    public static int byteArrayToInt( byte [] input )
    {
        return byteArrayToInt( input, 0 );
    }

    /**
     * Runs on a background thread: the low-zoom set is read first, then publishProgress redraws
     * the map on the UI thread so it shows while the other two sets load; onPostExecute marks
     * loading done and redraws again.
     */
    private void loadMapDataAsync(final MapView mapView) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Date dateA = new Date();
                dataLow = readCompactGSHHSResource(R.raw.gshhs_c_compact_10);
                publishProgress((Void) null);
                wdbHeadersLow = readCompactGSHHSResource(R.raw.wdb_c_compact_10);
                // Read last; until it arrives drawGSHHS falls back to the low-zoom set at every
                // zoom.
                data = readCompactGSHHSResource(R.raw.gshhs_l_compact_10);
                Log.d(TAG, "Time to load files: " + (new Date().getTime() - dateA.getTime()) + "ms ");
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                hasLoadedMapData = true;
                mapView.invalidate();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                mapView.invalidate();
            }
        };
        asyncTask.execute();
    }

    /**
     * Each record is a 24-byte header of six big-endian ints (point count, level, then four bounds
     * passed to the header in reverse order, from offset 20 down to 8) followed by that many
     * 8-byte points. An IOException ends reading and the polygons read so far are returned.
     */
    private ArrayList<OsmdroidGSHHSHeader> readCompactGSHHSFile(File filename) {

        ArrayList<OsmdroidGSHHSHeader> polygons = new ArrayList<>();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filename);
            byte[] polygonHeaderBytes = new byte[6 * 4];
            byte[] pointBytes = new byte[2 * 4];

            while (fileInputStream.read(polygonHeaderBytes) != -1) {

                int numPoints = RANGSBytesToInt(polygonHeaderBytes, 0);
                int level = RANGSBytesToInt(polygonHeaderBytes, 4);
                OsmdroidGSHHSHeader header = new OsmdroidGSHHSHeader(
                        RANGSBytesToInt(polygonHeaderBytes, 5 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 4 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 3 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 2 * 4));
                header.level = level;

                for (int i = 0; i < numPoints; i++) {
                    fileInputStream.read(pointBytes);
                    // Each point stores its longitude before its latitude, while GeoPoint takes
                    // latitude first; both are in microdegrees.
                    GeoPoint p = new GeoPoint(RANGSBytesToInt(pointBytes, 4), RANGSBytesToInt(pointBytes, 0));
                    header.points.add(p);
                }
                polygons.add(header);

            }
            Log.d(TAG, polygons.size() + " polygons read from " + filename.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return polygons;
    }

    private ArrayList<OsmdroidGSHHSHeader> readCompactGSHHSResource(int resId) {

        ArrayList<OsmdroidGSHHSHeader> polygons = new ArrayList<>();

        DataInputStream inputStream = null;
        try {
            // Same record format as readCompactGSHHSFile. A record cut short makes readFully throw
            // EOFException, which is caught, so the list holds only the complete records before
            // it.
            inputStream = new DataInputStream(mapView.getContext().getResources().openRawResource(resId));

            byte[] polygonHeaderBytes = new byte[6 * 4];
            byte[] pointBytes = new byte[2 * 4];

            // A read may return fewer bytes than asked for (a resource stored compressed), so the
            // rest of each record is read in full.
            int headerBytesRead;
            while ((headerBytesRead = inputStream.read(polygonHeaderBytes)) != -1) {
                // If the first read filled the header, this asks for zero more bytes and returns
                // at once.
                inputStream.readFully(polygonHeaderBytes, headerBytesRead, polygonHeaderBytes.length - headerBytesRead);

                int numPoints = RANGSBytesToInt(polygonHeaderBytes, 0);
                int level = RANGSBytesToInt(polygonHeaderBytes, 4);
                OsmdroidGSHHSHeader header = new OsmdroidGSHHSHeader(
                        RANGSBytesToInt(polygonHeaderBytes, 5 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 4 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 3 * 4),
                        RANGSBytesToInt(polygonHeaderBytes, 2 * 4));
                header.level = level;
                for (int i = 0; i < numPoints; i++) {
                    inputStream.readFully(pointBytes);
                    GeoPoint p = new GeoPoint(RANGSBytesToInt(pointBytes, 4), RANGSBytesToInt(pointBytes, 0));
                    header.points.add(p);
                }
                polygons.add(header);

            }
            Log.d(TAG, polygons.size() + " polygons read from " + mapView.getContext().getResources().getResourceName(resId));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return polygons;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !visible) {
            return;
        }

        // An overlay that is never shown never loads its data.
        if (!hasLoadedMapData && !isLoadingMapData) {
            isLoadingMapData = true;
            loadMapDataAsync(mapView);
        }

        // Only the low-zoom set is needed to draw; drawGSHHS checks the other two for null itself.
        if (dataLow == null) {
            return; // Still loading
        }

        if (bitmap == null) {
            // RGB_565 has no alpha, so the bitmap is opaque, and drawGSHHS fills it with the ocean
            // colour first, so it covers whatever lies beneath.
            bitmap = Bitmap.createBitmap(mapView.getWidth() + 200, mapView.getHeight() + 200, Bitmap.Config.RGB_565);
        }

        Date dateA = new Date();

        if (isDrawnQuickly && lastTopLeftScreen != null && lastBottomRightScreen != null) {
            Log.d(TAG, "start draw quick");
            IGeoPoint topleft = mapView.getProjection().fromPixels(0, 0);
            IGeoPoint bottomright = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

            // Projecting the saved corners with the current view gives the bitmap's new screen
            // rectangle, so a pan shifts it and a zoom stretches it without re-rendering.
            Point topLeftScreenPoint = mapView.getProjection().toPixels(lastTopLeftScreen, null);
            Point bottomRightScreenPoint = mapView.getProjection().toPixels(lastBottomRightScreen, null);

            Rect src = new Rect(0, 0, mapView.getWidth() + 200, mapView.getHeight() + 200);
            Rect dst = new Rect(topLeftScreenPoint.x, topLeftScreenPoint.y, bottomRightScreenPoint.x, bottomRightScreenPoint.y);

            canvas.drawBitmap(bitmap, src, dst, paint);
        } else {
            Log.d(TAG, "start draw slow");
            paint.setAntiAlias(true);
            // Corners 100 pixels outside the screen match the bitmap's margin.
            lastTopLeftScreen = mapView.getProjection().fromPixels(-100, -100);
            lastBottomRightScreen = mapView.getProjection().fromPixels(mapView.getWidth() + 100, mapView.getHeight() + 100);
            Canvas c = new Canvas();
            c.setBitmap(bitmap);
            // Offsets of 100 move projected screen pixels into bitmap pixels, and drawing the
            // bitmap at -100,-100 puts its pixel (100,100) back at the screen origin.
            drawGSHHS(c, mapView.getProjection(), mapView.getZoomLevel(), lastTopLeftScreen.getLongitudeE6(), lastTopLeftScreen.getLatitudeE6(), lastBottomRightScreen.getLongitudeE6(), lastBottomRightScreen.getLatitudeE6(), 100, 100);
            canvas.drawBitmap(bitmap, -100, -100, paint);
        }

    }

    /**
     * Fills the whole canvas with the ocean colour, then draws the zoom-6 set at zoom 6 and above
     * once it is loaded, else the low-zoom set, then the extra set on top when present. Polygons
     * are drawn in list order, so where they overlap, later ones paint over earlier ones.
     */
    public synchronized void drawGSHHS(Canvas canvas, Projection projection, int zoomLevel, int longitudeWest, int latitudeNorth, int longitudeEast, int latitudeSouth, int xOffset, int yOffset) {

        Paint fillPaint = new Paint();
        fillPaint.setStrokeWidth(0.4f * pixelDensity);
        fillPaint.setColor(getColor(MAP_OCEAN));
        fillPaint.setTextSize(8 * pixelDensity);
        fillPaint.setAntiAlias(true);
        canvas.drawPaint(fillPaint);

        ArrayList<ArrayList<OsmdroidGSHHSHeader>> mapLayers = new ArrayList<>(2);
        if (zoomLevel >= 6 && data != null) {
            mapLayers.add(data);
        } else {
            mapLayers.add(dataLow);
        }
        if (wdbHeadersLow != null) {
            mapLayers.add(wdbHeadersLow);
        }

        Log.d(TAG, "Drawing map overlay with zoomLevel: " + zoomLevel);

        lastDrawPolygons = 0;
        lastDrawPoints = 0;

        Iterator<ArrayList<OsmdroidGSHHSHeader>> layersIterator = mapLayers.iterator();
        while (layersIterator.hasNext()) {
            Iterator<OsmdroidGSHHSHeader> headerIterator = layersIterator.next().iterator();
            while (headerIterator.hasNext()) {
                OsmdroidGSHHSHeader header = headerIterator.next();

                if (header.points.size() == 0) {
                    continue;
                }
                // Bounds are in microdegrees. A polygon is skipped when it lies wholly north or
                // south of the view, with touching edges counted as outside, or when its longitude
                // span misses the view's span.
                if ((header.northE6 <= (latitudeSouth)) ||
                    (header.southE6 >= (latitudeNorth)) ||
                    !MathUtils.longitudeE6SpansIntersect(header.westE6, header.eastE6, longitudeWest, longitudeEast)) {
                    continue;
                }

                // Draw the polygon
                fillPaint.setColor(getColor(header.level));
                // Outline-level polygons are stroked as open lines; all other levels are filled
                // and closed.
                if (header.level != MAP_OUTLINE) {
                    fillPaint.setStyle(Paint.Style.FILL);
                } else {
                    fillPaint.setStyle(Paint.Style.STROKE);
                }

                Path path = new Path();
                path.incReserve(header.points.size());
                Point startProjected = projection.toPixels(header.points.get(0), null);
                path.moveTo(startProjected.x + xOffset, startProjected.y + yOffset);
                // One Point is reused for every projection to avoid an allocation per vertex; the
                // loop starts again at point 0, so the first segment has zero length.
                Point p = new Point(0, 0);
                for (IGeoPoint gp : header.points) {
                    projection.toPixels(gp, p);
                    path.lineTo(p.x + xOffset, p.y + yOffset);
                    lastDrawPoints++;
                }
                if (header.level != MAP_OUTLINE) {
                    path.close();
                }

                canvas.drawPath(path, fillPaint);
                lastDrawPolygons++;
            }
        }
    }

    /**
     * Draws the first numPoints entries as one connected line; the array needs at least one
     * element even when numPoints is 0, and numPoints must not exceed its length.
     */
    public void drawPolyline(Canvas canvas, Paint paint, Point[] polyline, int numPoints) {

        Path path = new Path();
        Point startPoint = polyline[0];
        path.moveTo(startPoint.x, startPoint.y);

        for (int i = 0; i < numPoints; i++) {
            Point p = polyline[i];
            path.lineTo(p.x, p.y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * A level outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public int getColor(int level) {
        return mapColor[level];
    }

    /**
     * The new colour shows on the next full draw; quick draws keep showing the old bitmap.
     */
    public void setColor(int level, int color) {
        if (mapColor[level] != color) {
            mapColor[level] = color;
        }
    }

    @Override
    public boolean isDrawnQuickly() {
        return isDrawnQuickly;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setDrawnQuickly(boolean drawnQuickly) {
        this.isDrawnQuickly = drawnQuickly;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Big-endian: each byte is masked to stop sign extension and shifted left by 8 × (3 − i), so
     * bytes 0, 0, 1, 2 give 258.
     */
    public static int byteArrayToInt(byte[] input, int offset) {
        int intOut = 0;
        for (int i = 0; i < 4; i++) {
            intOut += (input[i + offset] & 0x000000FF) << (8 * (3 - i));
        }
        return intOut;
    }

    // Big-endian 4-byte integer starting at offset
    private static int RANGSBytesToInt(byte[] bytes, int offset) {
        return UnsignedByte.toInt(bytes[offset + 0]) * 256 * 256 * 256 +
                UnsignedByte.toInt(bytes[offset + 1])     * 256 * 256 +
                UnsignedByte.toInt(bytes[offset + 2])                 * 256 +
                UnsignedByte.toInt(bytes[offset + 3]);
    }
}
