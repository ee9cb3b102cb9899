/*
 * osmdroid map view that notifies a single listener after every redraw of its children and carries
 * the map centre and zoom through instance-state saving. onSaveInstanceState packs them into
 * SavedState. onRestoreInstanceState reapplies them through the controller and raises a flag that
 * callers read through isRestored.
 */
package com.jaldetor.pocketgrib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SimpleMapView extends MapView {
    private static final String TAG = "SimpleMapView";

    public interface OnMapChangeListener {
        void onMapChange(MapView map);
    }

    private OnMapChangeListener mOnMapChangeListener;
    private boolean isRestored = false;

    private int maxZoomLevel = 18;
    private int minZoomLevel = 3;

    public SimpleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMapChangeListener(OnMapChangeListener l) {
        mOnMapChangeListener = l;
    }

    @Override
    public void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);

        // Runs after each dispatchDraw, so the listener fires on every frame the map redraws, not
        // only when the position changes.
        if (mOnMapChangeListener != null) {
            mOnMapChangeListener.onMapChange(this);
        }
    }

    /**
     * writeToParcel and the Parcel constructor must handle the fields in the same order, after the
     * superclass state: two longs, then longitude, latitude and zoom as doubles.
     */
    static class SavedState extends BaseSavedState {
        long scrollX;
        long scrollY;
        double longitude;
        double latitude;
        double zoomLevel;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(this.scrollX);
            dest.writeLong(this.scrollY);
            dest.writeDouble(this.longitude);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.zoomLevel);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.scrollX = in.readLong();
            this.scrollY = in.readLong();
            this.longitude = in.readDouble();
            this.latitude = in.readDouble();
            this.zoomLevel = in.readDouble();
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Log.d(TAG, "onRestoreInstanceState()");

        // State not produced by this class's onSaveInstanceState goes straight to MapView; the
        // flag is raised only when a SavedState was applied.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            getController().setZoom(ss.zoomLevel);
            // GeoPoint takes latitude first, the reverse of the field order in the parcel.
            getController().setCenter(new GeoPoint(ss.latitude, ss.longitude));

            isRestored = true;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d(TAG, "onSaveInstanceState() ");

        // Wrapping the superclass state means MapView's own state comes back through getSuperState
        // on restore.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.longitude = getMapCenter().getLongitude();
        ss.latitude = getMapCenter().getLatitude();
        ss.scrollX = getMapScrollX();
        ss.scrollY = getMapScrollY();
        ss.zoomLevel = getZoomLevelDouble();

        return ss;
    }

    public boolean isRestored() {
        return isRestored;
    }

}
