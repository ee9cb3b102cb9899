/*
 * Shows a read-only "Legend" dialog. It asks LegendViewBuilder for a legend view for each loaded
 * weather cube and stacks the non-null views in a vertical linear layout. The cube list comes from
 * the WeatherManager fetched in onCreate, which must run before onCreateDialog.
 */
package com.jaldetor.pocketgrib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldetor.pocketgrib.legend.LegendView;
import com.jaldetor.pocketgrib.legend.LegendViewBuilder;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;

import java.util.List;

public class LegendDialogFragment extends DialogFragment {
	private static final String TAG = LegendDialogFragment.class.getSimpleName();
	
	private WeatherManager weatherManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: " + this);
		// The same application-wide WeatherManager that the layer dialog uses, so the legend
		// matches the currently loaded cubes.
		weatherManager = ((PocketGribApp)getActivity().getApplicationContext()).getWeatherManager();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_legend, null);
		
		LinearLayout legendLinearLayout = ((LinearLayout)v.findViewById(R.id.legendLinearLayout));
		
		List<WeatherCube> weatherCubes = weatherManager.getWeatherCubes();
		for (WeatherCube weatherCube : weatherCubes) {
			LegendView legendView = LegendViewBuilder.createLegendView(getActivity(), weatherCube);
			// A null result means the builder made no legend for that cube, so the cube is skipped
			// and leaves no empty row.
			if (legendView != null) {
				legendLinearLayout.addView(legendView);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
			.setTitle("Legend")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		return builder.create();
	}
	
	@Override
	public void onStart() {
		// The start and stop overrides only log lifecycle events.
		super.onStart();
		Log.d(TAG, "onStart");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}
}
