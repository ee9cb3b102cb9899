/*
 * Builds the Meteogram tab. onCreate fetches the shared WeatherManager, and onCreateView reads the
 * location from the host, which must be a WeatherDisplayActivity. Every graph and both time axes
 * share one width, set by the span of the loaded forecast and TIME_SCALE. For each cube with a
 * graph type, one graph is added to graphsLayout, and its primary and secondary axis views are
 * added to their own layouts in the same order, so each row lines up across the three columns.
 */
package com.jaldetor.pocketgrib;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaldetor.pocketgrib.meteogram.HorizontalAxisView;
import com.jaldetor.pocketgrib.meteogram.VerticalAxisView;
import com.jaldetor.pocketgrib.meteogram.WeatherGraphView;
import com.jaldetor.pocketgrib.meteogram.WeatherGraphViewFactory;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;

/**
 * The Meteogram tab: for the location the display activity holds, one graph per loaded weather
 * cube over the shared date and time axes, each with its vertical axes either side. Without a
 * location or data there it shows the no-data layout.
 */
public class MeteogramFragment extends Fragment {
	private static final String TAG = "MeteogramFragment";

	/** Horizontal dp per second of forecast time, for every graph and the time axes */
	private static final float TIME_SCALE = 0.002f;
	private static final int GRAPH_HEIGHT = 150;
	/** Below each graph; the vertical axes draw their lowest tick this far above their bottom */
	private static final int GRAPH_SPACING = 8;

	private WeatherManager weatherManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate:" + this);
		// The cast requires the application to be PocketGribApp; every screen reads this one
		// manager.
		weatherManager = ((PocketGribApp) getActivity().getApplicationContext()).getWeatherManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No location or no data at it gives the no-data layout, so nothing below runs without
		// data.
		LocationCoordinate2D location = ((WeatherDisplayActivity) getActivity()).getLocation();
		if (location == null || !weatherManager.containsData(location)) {
			return inflater.inflate(R.layout.no_weather_data, container, false);
		}

		View view = inflater.inflate(R.layout.meteogram, container, false);
		float density = getResources().getDisplayMetrics().density;
		// Example: a 48-hour span is 172,800 s, which gives 345.6 dp and, at density 2, a
		// graphWidth of 691 px after truncation.
		long seconds = (weatherManager.getLastWeatherDatetime().getTime() - weatherManager.getFirstWeatherDatetime().getTime()) / 1000;
		int graphWidth = (int) (seconds * TIME_SCALE * density);
		int graphHeight = (int) (GRAPH_HEIGHT * density);
		int graphSpacing = (int) (GRAPH_SPACING * density);

		// Both time axes get the same scale and width as the graphs, so their ticks sit over the
		// matching forecast times.
		for (int id : new int[] { R.id.horizontalAxisDateView, R.id.horizontalAxisTimeView }) {
			HorizontalAxisView axisView = (HorizontalAxisView) view.findViewById(id);
			axisView.setWeatherManager(weatherManager);
			axisView.setHorizontalScale(TIME_SCALE);
			axisView.getLayoutParams().width = graphWidth;
		}

		LinearLayout graphsLayout = (LinearLayout) view.findViewById(R.id.graphsLayout);
		LinearLayout primaryAxesLayout = (LinearLayout) view.findViewById(R.id.primaryAxesLayout);
		LinearLayout secondaryAxesLayout = (LinearLayout) view.findViewById(R.id.secondaryAxesLayout);
		for (WeatherCube cube : weatherManager.getWeatherCubes()) {
			// The factory returns null for cubes that have no graph type; these are skipped, so
			// they add no empty row.
			WeatherGraphView graphView = WeatherGraphViewFactory.getWeatherGraphView(cube, getActivity());
			if (graphView == null) {
				continue;
			}
			graphView.setWeatherManager(weatherManager);
			graphView.setLocation(location);
			graphView.setTimeScale(TIME_SCALE);
			// The axis properties are set only after the manager and location, because the
			// pressure and temperature views read both to fit their ranges.
			graphView.setPrimaryAxisProperties();
			graphView.setSecondaryAxisProperties();
			// Each axis view is built from its graph and then linked back to it; true selects the
			// primary side.
			VerticalAxisView primaryAxisView = new VerticalAxisView(graphView, true, getActivity());
			VerticalAxisView secondaryAxisView = new VerticalAxisView(graphView, false, getActivity());
			graphView.setPrimaryAxisView(primaryAxisView);
			graphView.setSecondaryAxisView(secondaryAxisView);

			LinearLayout.LayoutParams graphParams = new LinearLayout.LayoutParams(graphWidth, graphHeight);
			graphParams.bottomMargin = graphSpacing;
			graphsLayout.addView(graphView, graphParams);
			// Each axis view is graphHeight plus graphSpacing tall, which matches the graph plus
			// its bottom margin, so the rows stay level down the whole list.
			primaryAxesLayout.addView(primaryAxisView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, graphHeight + graphSpacing));
			secondaryAxesLayout.addView(secondaryAxisView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, graphHeight + graphSpacing));
		}
		return view;
	}
}
