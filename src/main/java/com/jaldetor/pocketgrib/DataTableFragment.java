/*
 * Shows a scrolling table of forecast values for one location, with one row per forecast time and
 * a sticky header for each calendar day. The fragment gets the shared WeatherManager and location
 * in onCreate, and onCreateView picks either the table layout or a no-data layout.
 * onActivityCreated then builds a DataTableAdapter over the manager's ordered frame dates and
 * attaches it to the list. Each time a row is bound, getView reads every weather cube for that
 * row's date at the location and formats the value in the units currently chosen in Settings. A
 * missing cube, an empty cell or a NaN value leaves that cell blank.
 */
package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetor.pocketgrib.weather.CloudCoverCube;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.RelHumidityCube;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;
import com.jaldetor.pocketgrib.weather.utilities.Vector;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;
import com.jaldetor.pocketgrib.widgets.WeatherDirectionView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Relies on the standard fragment lifecycle order (onCreate, onCreateView, onActivityCreated,
 * onResume), because weatherManager is set in onCreate before the later callbacks use it.
 */
public class DataTableFragment extends Fragment {

    /**
     * Runs after onCreateView, so getView() is the layout inflated there. The early return covers
     * the case where onCreateView inflated the no-data layout, which has no list to find.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        // This local location shadows the field set in onCreate and is the one passed to the
        // adapter.
        LocationCoordinate2D location = ((WeatherDisplayActivity) getActivity()).getLocation();

        // When there is no data, dataListView stays null, and onResume checks for that before it
        // touches the adapter.
        if (!weatherManager.containsData(location)) {
            return;
        }

        // The adapter keeps this same list, so row positions index directly into it.
        dates = weatherManager.getOrderedFrameDates();

        // getActivity() is passed as the adapter's context, and the adapter casts it to Activity
        // when it inflates rows.
        DataTableAdapter adapter = new DataTableAdapter(getActivity(), R.layout.data_table_row, dates, weatherManager, location);

        dataListView = (StickyListHeadersListView) getView().findViewById(R.id.dataTableListView);
        dataListView.setAdapter(adapter);

        // Restores the scroll position that onSaveInstanceState stored under the same "row" key,
        // so both methods must agree on that key.
        if (savedInstanceState != null &&  savedInstanceState.containsKey("row")) {
            dataListView.setSelection(savedInstanceState.getInt("row"));
        }
    }

    /**
     * The location stored here is not read again in this class; onActivityCreated and onCreateView
     * each fetch a fresh copy from the activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate:"+this);

        // The application context must be a PocketGribApp and the host activity a
        // WeatherDisplayActivity, or these casts throw ClassCastException.
        weatherManager = ((PocketGribApp) getActivity().getApplicationContext()).getWeatherManager();
        location = ((WeatherDisplayActivity) getActivity()).getLocation();
    }

    /**
     * Decides which layout to use; onActivityCreated later repeats the containsData check to
     * decide whether to fill the list.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        LocationCoordinate2D location = ((WeatherDisplayActivity) getActivity()).getLocation();

        // A null location short-circuits here, so containsData is never called with null in this
        // method.
        if (location == null || !weatherManager.containsData(location)) {
            return inflater.inflate(R.layout.no_weather_data, container, false);
        }

        return inflater.inflate(R.layout.data_table, container, false);
    }



    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

    }

    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * getView and getHeaderView read Settings each time they bind, so forcing a rebind on resume
     * shows any unit or UTC change made while the fragment was paused.
     */
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // This is null when onActivityCreated returned early, in which case there is no adapter to
        // refresh.
        if (dataListView != null) {
            dataListView.invalidate();
            ((BaseAdapter)dataListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Stores the index of the first visible row, which onActivityCreated passes to setSelection on
     * recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG,"onSaveInstanceState");

        if(getView() != null) {
            StickyListHeadersListView lv  = (StickyListHeadersListView) getView().findViewById(R.id.dataTableListView);
            if(lv != null) {
                // If the view or the list is missing, no "row" key is written, and the restore
                // check in onActivityCreated then skips setSelection.
                outState.putInt("row",lv.getFirstVisiblePosition());
            }
        }


    }


    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");

    }


    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop");

    }

    /**
     * Log tag shared with the nested adapter's header logging.
     */
    private static final String TAG  = "DataTableFragment";

    /**
     * Set only when data exists, so any use must handle null.
     */
    private StickyListHeadersListView dataListView;

    /**
     * The app-wide manager whose cubes supply every value in the table.
     */
    private WeatherManager weatherManager;

    /**
     * Ordered forecast frame times; the adapter receives this same list reference.
     */
    private List<Date> dates;
    private LocationCoordinate2D location;




    /**
     * Builds one row per date and groups rows under day headers through StickyListHeadersAdapter.
     * A row's values come from the cubes on each bind and are never cached, so values and units
     * change when Settings or the manager change.
     */
    static class DataTableAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * Follows the view-holder pattern: lookups for child views run only when a row is first
         * inflated, and recycled rows reuse the holder stored in the tag. Each cube section below
         * writes every view it owns on every path, so a recycled row never shows values left over
         * from an earlier date.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DataHolder holder;
            View view;

            // The inflate call passes a null parent and relies on context being an Activity, as
            // supplied by the fragment.
            if (convertView == null) {
                view = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, null);

                holder = new DataHolder();

                holder.hoursTextView = (TextView)view.findViewById(R.id.hoursTextView);
                holder.windSpeedTextView = (TextView)view.findViewById(R.id.windSpeedTextView);
                holder.windDirectionView = (WeatherDirectionView) view.findViewById(R.id.windDirectionView);
                holder.pressureTextView = (TextView)view.findViewById(R.id.pressureTextView);
                holder.precipitationTextView = (TextView)view.findViewById(R.id.precipitationTextView);
                holder.airTempTextView = (TextView)view.findViewById(R.id.airTempTextView);
                holder.waveHeightTextView = (TextView) view.findViewById(R.id.waveHeightTextView);
                holder.waveDirectionView = (WeatherDirectionView) view.findViewById(R.id.waveDirectionView);

                holder.cloudCoverTextView   = (TextView) view.findViewById(R.id.cloudCoverTextView);
                holder.relHumidityTextView  = (TextView) view.findViewById(R.id.relHumidityTextView);
                holder.currentSpeedTextView = (TextView) view.findViewById(R.id.currentSpeedTextView);
                holder.currentDirectionView = (WeatherDirectionView) view.findViewById(R.id.currentDirectionView);

                // The holder is stored in the tag so the else branch can get it back without
                // calling findViewById.
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (DataHolder)convertView.getTag();
            }

            // Settings is read on every bind, so changes to units or time zone appear on the next
            // refresh without rebuilding the adapter.
            Settings settings = Settings.getInstance();

            Date date = dates.get(position);

            WeatherManager weatherManager = this.weatherManager;

            // The pattern prints only the hour, for example a frame at 15:00 shows "15h". It uses
            // the device's default zone unless UTC display is on, and it matches the zone that
            // getHeaderId uses to group the row.
            DateFormat dateFormatShort = new SimpleDateFormat("HH'h'");
            if(Settings.getInstance().displayUTCTime) {
                dateFormatShort.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            holder.hoursTextView.setText(dateFormatShort.format(date));


            // Wind speed and direction
            if (weatherManager.getWindCube() == null || !weatherManager.getWindCube().containsData(date, location.longitude, location.latitude)) {
                holder.windSpeedTextView.setText("");
                holder.windDirectionView.setVisibility(View.INVISIBLE);

            } else {

                // The raw vector drives the NaN test and the arrow, and the unit-converted vector
                // below is used only for the speed text.
                Vector windVector = weatherManager.getWindCube().getVector(
                        date,
                        WindCube.PARAM_SPEED_U,
                        WindCube.PARAM_SPEED_V,
                        location.longitude,
                        location.latitude);

                // Same cell as above, with settings.unitsWindSpeed passed so the magnitude comes
                // back in the display unit.
                Vector windVectorConverted = weatherManager.getWindCube().getVector(
                        date,
                        WindCube.PARAM_SPEED_U,
                        WindCube.PARAM_SPEED_V,
                        location.longitude,
                        location.latitude,
                        settings.unitsWindSpeed);

                // Either component being NaN blanks the text and hides the arrow, so a half-valid
                // vector is never drawn.
                if (Float.isNaN(windVector.magnitude) || Float.isNaN(windVector.direction)) {
                    holder.windSpeedTextView.setText("");
                    holder.windDirectionView.setVisibility(View.INVISIBLE);

                } else {

                    String magString = "";

                    // The Beaufort unit gets its own formatter, and every other speed unit is
                    // printed with one decimal.
                    if(settings.unitsWindSpeed == WeatherUtils.UNIT_SPEED_BEAUFORT) {
                        magString = WeatherUtils.formatBeaufort(windVectorConverted.magnitude);
                    } else {
                        magString = WeatherUtils.formatFloat(windVectorConverted.magnitude, 1);
                    }

                    holder.windSpeedTextView.setText(magString);
                    holder.windDirectionView.setWeatherType(WeatherDirectionView.WEATHER_TYPE_WIND);
                    holder.windDirectionView.setVisibility(View.VISIBLE);
                    // The arrow is turned a half turn from the cube's direction, so a direction of
                    // 90 is drawn at 270. The wave direction below is passed through unturned.
                    holder.windDirectionView.setDirection(windVector.direction + 180);
                    holder.windDirectionView.setMagnitude(windVector.magnitude);
                }
            }

            // Pressure
            if (weatherManager.getPressCube() == null || !weatherManager.getPressCube().containsData(date, location.longitude, location.latitude)) {
                holder.pressureTextView.setText("");

            } else {

                // The value is requested already converted to settings.unitsPressure, so the
                // decimal count below depends only on that unit code.
                float pressureValue = weatherManager.getPressCube().getValue(
                        date,
                        PressureCube.PARAM_PRESSURE,
                        location.longitude,
                        location.latitude,
                        settings.unitsPressure);

                if (Float.isNaN(pressureValue)) {
                    holder.pressureTextView.setText("");
                } else {

                    // Any pressure unit code other than 0 or 1 keeps zero decimals; for example,
                    // 1013.25 prints with 1 decimal under code 0 and 2 under code 1.
                    int precision = 0;

                    switch(settings.unitsPressure) {
                        case 0:
                            precision = 1;
                            break;

                        case 1:
                            precision = 2;
                            break;
                    }

                    holder.pressureTextView.setText(WeatherUtils.formatFloat(pressureValue, precision));
                }
            }

            // Precipitation
            if (weatherManager.getPrecipCube() == null || !weatherManager.getPrecipCube().containsData(date, location.longitude, location.latitude)) {
                holder.precipitationTextView.setText("");

            } else {
                float precipValue = weatherManager.getPrecipCube().getValue(
                        date,
                        PrecipitationCube.PARAM_PRECIPITATION,
                        location.longitude,
                        location.latitude,
                        settings.unitsPrecipitationRate);

                if (Float.isNaN(precipValue)) {
                    holder.precipitationTextView.setText("");
                } else {

                    // Precipitation unit codes 4 and 5 get 1 and 2 decimals, and any other code is
                    // printed with none.
                    int precision = 0;

                    switch(settings.unitsPrecipitationRate) {
                        case 4:
                            precision = 1;
                            break;

                        case 5:
                            precision = 2;
                            break;
                    }

                    holder.precipitationTextView.setText(WeatherUtils.formatFloat(precipValue, precision));
                }
            }

            // Wave height
            if (weatherManager.getWaveCube() == null || !weatherManager.getWaveCube().containsData(date, location.longitude, location.latitude)) {
                holder.waveHeightTextView.setText("");
                holder.waveDirectionView.setVisibility(View.INVISIBLE);

            } else {
                // The height is converted to settings.unitsHeight for the text, while the
                // direction below is read without any unit argument.
                float waveHeightValue = weatherManager.getWaveCube().getValue(
                        date,
                        WaveCube.PARAM_HEIGHT,
                        location.longitude,
                        location.latitude,
                        settings.unitsHeight);


                // A NaN direction hides only the arrow; the height text is handled separately, so
                // a cell can show a height with no arrow.
                float waveDirection       = weatherManager.getWaveCube().getValue(
                        date,
                        WaveCube.PARAM_DIRECTION,
                        location.longitude,
                        location.latitude);

                weatherManager.getWaveCube().getValue(
                        date,
                        WaveCube.PARAM_PERIOD,
                        location.longitude,
                        location.latitude);

                if (Float.isNaN(waveHeightValue)) {
                    holder.waveHeightTextView.setText("");
                } else {
                    holder.waveHeightTextView.setText(WeatherUtils.formatFloat(waveHeightValue, 1));
                }

                if (Float.isNaN(waveDirection)) {
                    holder.waveDirectionView.setVisibility(View.INVISIBLE);
                } else {

                    // The arrow's magnitude is read through the overload that takes no unit
                    // argument, so it does not follow the height unit chosen for the text.
                    float waveMagnitude       = weatherManager.getWaveCube().getValue(
                            date,
                            WaveCube.PARAM_HEIGHT,
                            location.longitude,
                            location.latitude);

                    holder.waveDirectionView.setWeatherType(WeatherDirectionView.WEATHER_TYPE_WAVES);
                    holder.waveDirectionView.setVisibility(View.VISIBLE);
                    // The direction is passed unchanged, unlike the wind and current arrows, which
                    // get a half turn.
                    holder.waveDirectionView.setDirection(waveDirection);
                    holder.waveDirectionView.setMagnitude(waveMagnitude);
                }
            }

            // Air temp
            if (weatherManager.getAirTempCube() == null || !weatherManager.getAirTempCube().containsData(date, location.longitude, location.latitude)) {
                holder.airTempTextView.setText("");

            } else {

                float airTempMag = weatherManager.getAirTempCube().getValue(
                        date,
                        TemperatureCube.PARAM_TEMPERATURE,
                        location.longitude,
                        location.latitude,
                        settings.unitsTemperature);

                if (Float.isNaN(airTempMag)) {
                    holder.airTempTextView.setText("");
                } else {
                    holder.airTempTextView.setText(WeatherUtils.formatFloat(airTempMag, 1));
                }
            }

            // Cloud cover
            if (holder.cloudCoverTextView != null) {
                // The enclosing guard is needed because findViewById returns null when the
                // inflated row layout has no cloud cover view, and the column is then skipped.
                if (weatherManager.getCloudCoverCube() == null || !weatherManager.getCloudCoverCube().containsData(date, location.longitude, location.latitude)) {
                    holder.cloudCoverTextView.setText("");

                } else {

                    // Read without a unit argument and printed with one decimal.
                    float cloudCoverMag = weatherManager.getCloudCoverCube().getValue(
                            date,
                            CloudCoverCube.PARAM_CLOUDCOVER,
                            location.longitude,
                            location.latitude);

                    if (Float.isNaN(cloudCoverMag)) {
                        holder.cloudCoverTextView.setText("");
                    } else {
                        holder.cloudCoverTextView.setText(WeatherUtils.formatFloat(cloudCoverMag, 1));
                    }
                }
            }

            // Relative humidity
            if (holder.relHumidityTextView != null) {
                // Same null-view guard as cloud cover: this runs only when the row layout contains
                // a humidity view.
                if (weatherManager.getRelHumidityCube() == null || !weatherManager.getRelHumidityCube().containsData(date, location.longitude, location.latitude)) {
                    holder.relHumidityTextView.setText("");

                } else {

                    float relHumidityMag = weatherManager.getRelHumidityCube().getValue(
                            date,
                            RelHumidityCube.PARAM_HUMIDITY,
                            location.longitude,
                            location.latitude);

                    if (Float.isNaN(relHumidityMag)) {
                        holder.relHumidityTextView.setText("");
                    } else {
                        holder.relHumidityTextView.setText(WeatherUtils.formatFloat(relHumidityMag, 1));
                    }
                }
            }

            // Current speed and direction
            if (holder.currentSpeedTextView != null && holder.currentDirectionView != null) {

                // Both the speed text and the arrow must exist in the layout for this column to be
                // filled.
                if (weatherManager.getCurrentCube() == null || !weatherManager.getCurrentCube().containsData(date, location.longitude, location.latitude)) {
                    holder.currentSpeedTextView.setText("");
                    holder.currentDirectionView.setVisibility(View.INVISIBLE);

                } else {


                    Vector currentVector = weatherManager.getCurrentCube().getVector(
                            date,
                            CurrentCube.PARAM_CURRENT_U,
                            CurrentCube.PARAM_CURRENT_V,
                            location.longitude,
                            location.latitude);

                    Vector currentVectorConverted = weatherManager.getCurrentCube().getVector(
                            date,
                            CurrentCube.PARAM_CURRENT_U,
                            CurrentCube.PARAM_CURRENT_V,
                            location.longitude,
                            location.latitude,
                            settings.unitsCurrentSpeed);

                    // As with wind, the NaN test uses the raw vector and the text uses the vector
                    // converted to settings.unitsCurrentSpeed.
                    if (Float.isNaN(currentVector.magnitude) || Float.isNaN(currentVector.direction)) {
                        holder.currentSpeedTextView.setText("");
                        holder.currentDirectionView.setVisibility(View.INVISIBLE);

                    } else {
                        holder.currentSpeedTextView.setText(WeatherUtils.formatFloat(currentVectorConverted.magnitude, 1));
                        holder.currentDirectionView.setWeatherType(WeatherDirectionView.WEATHER_TYPE_CURRENT);
                        holder.currentDirectionView.setVisibility(View.VISIBLE);
                        // Current arrows get the same half turn as wind arrows.
                        holder.currentDirectionView.setDirection(currentVector.direction + 180);
                        holder.currentDirectionView.setMagnitude(currentVector.magnitude);

                    }
                }
            }

            return view;
        }

        /**
         * Rows whose dates format to the same full-date string share an id, so the list puts them
         * under one header. For example, with UTC display on, frames at 23:00 and 01:00 UTC on
         * consecutive days get different ids, even when local time puts both on one day.
         */
        @Override
        public long getHeaderId(int position) {
            Date date = dates.get(position);
            // A new formatter is made on each call, so setting UTC here cannot carry over to later
            // calls; the default zone applies otherwise.
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
            if(Settings.getInstance().displayUTCTime) {
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // The id is the string's hash, so grouping depends on the formatted day text and not
            // on the Date value itself.
            return dateFormatter.format(date).hashCode();
        }

        /**
         * Builds or reuses a header and rewrites all its unit labels and its day text on every
         * call, so a header always reflects the current Settings.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            View view;

            // The first header is inflated with the adapter's own inflater; later calls reuse the
            // holder from the recycled view's tag.
            if (convertView == null) {
                Log.d(TAG,"Constructing header view for first time");
                holder = new HeaderViewHolder();

                view = inflater.inflate(R.layout.data_table_section_header, null);
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.windSpeedUnitsTextView = (TextView) view.findViewById(R.id.windUnitsHeaderTextView);
                holder.pressureUnitsTextView = (TextView) view.findViewById(R.id.pressureUnitsHeaderTextView);
                holder.precipitationUnitsTextView = (TextView) view.findViewById(R.id.precipitationUnitsHeaderTextView);
                holder.airTempUnitsTextView = (TextView) view.findViewById(R.id.airTempUnitsHeaderTextView);
                holder.waveHeightUnitsTextView = (TextView) view.findViewById(R.id.waveHeightUnitsHeaderTextView);
                holder.currentSpeedUnitsTextView = (TextView) view.findViewById(R.id.currentUnitsHeaderTextView);

                view.setTag(holder);
            } else {
                Log.d(TAG, "Reusing header view");
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            Settings settings = Settings.getInstance();

            // Each label wraps the unit's short description in parentheses, based on the unit code
            // stored in Settings.
            holder.windSpeedUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsWindSpeed, WeatherUtils.UNIT_TYPE_SPEED) + ")");
            holder.pressureUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsPressure, WeatherUtils.UNIT_TYPE_PRESSURE) + ")");
            holder.precipitationUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsPrecipitationRate, WeatherUtils.UNIT_TYPE_SPEED) + ")");
            holder.airTempUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsTemperature, WeatherUtils.UNIT_TYPE_TEMPERATURE) + ")");
            holder.waveHeightUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsHeight, WeatherUtils.UNIT_TYPE_HEIGHT) + ")");

            // The current-speed label is optional in the header layout, in the same way as the
            // current columns in rows.
            if (holder.currentSpeedUnitsTextView != null) {
                holder.currentSpeedUnitsTextView.setText("(" + WeatherUtils.unitShortDescription(settings.unitsCurrentSpeed, WeatherUtils.UNIT_TYPE_SPEED) + ")");
            }


            // dateFormatFull is one shared instance, so its zone must be set both ways on every
            // call; otherwise a UTC zone set earlier would stay after the setting is turned off.
            if(Settings.getInstance().displayUTCTime) {
                dateFormatFull.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                dateFormatFull.setTimeZone(TimeZone.getDefault());
            }
            // The text comes from the same full-date format that getHeaderId hashes, so a header's
            // label matches the group it stands for.
            holder.text.setText(dateFormatFull.format(dates.get(position)));
            return view;
        }

        /**
         * One row per frame date; an empty list gives an empty table.
         */
        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list is fixed for the adapter's lifetime.
            return position;
        }

        /**
         * Holds the child views of a row for reuse; the cloud cover, humidity and current fields
         * may be null when the layout lacks those views.
         */
        static class DataHolder {
            TextView hoursTextView;
            TextView windSpeedTextView;
            WeatherDirectionView windDirectionView;


            TextView pressureTextView;

            TextView precipitationTextView;

            TextView airTempTextView;

            TextView waveHeightTextView;
            WeatherDirectionView waveDirectionView;

            TextView cloudCoverTextView;

            TextView relHumidityTextView;

            TextView currentSpeedTextView;
            WeatherDirectionView currentDirectionView;
        }

        /**
         * Holds a header's child views; currentSpeedUnitsTextView may be null, so getHeaderView
         * checks it before use.
         */
        class HeaderViewHolder {
            TextView text;
            TextView windSpeedUnitsTextView;
            TextView pressureUnitsTextView;
            TextView precipitationUnitsTextView;
            TextView airTempUnitsTextView;
            TextView waveHeightUnitsTextView;
            TextView currentSpeedUnitsTextView;
        }


        /**
         * Layout inflated for each new row in getView.
         */
        private int layoutResourceId;
        private Context context;
        private LayoutInflater inflater;
        private WeatherManager weatherManager;
        private LocationCoordinate2D location;
        private List<Date>dates = null;
        /**
         * Shared by every header bind, so its time zone is whatever the most recent getHeaderView
         * call set.
         */
        DateFormat dateFormatFull = DateFormat.getDateInstance(DateFormat.FULL);

        /**
         * Stores the arguments as given; context is used both for the layout inflater and, through
         * the cast to Activity, for inflating rows.
         */
        public DataTableAdapter(Context context, int layoutResourceId, List<Date> dates, WeatherManager weatherManager, LocationCoordinate2D location) {
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            // The same list reference the fragment holds is kept, not a copy.
            this.dates   = dates;
            this.weatherManager = weatherManager;
            this.location = location;
            // Used only for header views, while rows are inflated through the Activity's own
            // inflater.
            inflater = LayoutInflater.from(context);
        }
    }
}
