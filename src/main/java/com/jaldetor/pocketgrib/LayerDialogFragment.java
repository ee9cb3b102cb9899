/*
 * Builds a "Layers" dialog that lists one checkable row for each loaded weather cube type it
 * recognizes and holds a seek bar for layer transparency. Row labels and check marks come from the
 * shared WeatherManager's cube list and the display flags in the Settings singleton. On OK, the
 * seek bar value and the checked rows are written back to those Settings fields. A toast appears
 * if no loaded cube is left visible, and the target fragment is then told through
 * onActivityResult. onCreate must fetch the WeatherManager before onCreateDialog runs, because
 * both the list and the OK handler read it.
 */
package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jaldetor.pocketgrib.weather.CapeCube;
import com.jaldetor.pocketgrib.weather.CloudCoverCube;
import com.jaldetor.pocketgrib.weather.CurrentCube;
import com.jaldetor.pocketgrib.weather.GeopotentialHeightCube;
import com.jaldetor.pocketgrib.weather.PrecipitationCube;
import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.RelHumidityCube;
import com.jaldetor.pocketgrib.weather.TemperatureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherCube;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;

import java.util.List;

public class LayerDialogFragment extends DialogFragment {
	private static final String TAG = LayerDialogFragment.class.getSimpleName();
	private WeatherManager weatherManager;

	public static interface LayerDialogFragmentListener {
		void onFinishLayerDialog();
	}
	
	/**
	 * Returns true as soon as one loaded cube's type has its Settings display flag on, and false
	 * for an empty cube list. For example, if only a WindCube and a PressureCube are loaded and
	 * both displayWind and displayPressure are off, no branch matches and the result is false,
	 * even if displayRain is on.
	 */
	private boolean isAnyWeatherLayersVisible() {
		List<WeatherCube> weatherCubes = weatherManager.getWeatherCubes();
		boolean weatherLayerVisible = false;
		for (WeatherCube weatherCube : weatherCubes) {
			if (weatherCube instanceof WindCube && Settings.getInstance().displayWind) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof PressureCube && Settings.getInstance().displayPressure) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof PrecipitationCube && Settings.getInstance().displayRain) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof WaveCube && Settings.getInstance().displayWaves) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof TemperatureCube && Settings.getInstance().displayAirTemp) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof CloudCoverCube && Settings.getInstance().displayCloudCover) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof RelHumidityCube && Settings.getInstance().displayRelHumidity) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof CurrentCube && Settings.getInstance().displayCurrents) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof CapeCube && Settings.getInstance().displayCape) {
				weatherLayerVisible = true;
				break;
			}
			if (weatherCube instanceof GeopotentialHeightCube && Settings.getInstance().displayGeopotentialHeight) {
				weatherLayerVisible = true;
				break;
			}
		}
		return weatherLayerVisible;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: " + this);
		// The WeatherManager comes from the application object, so this dialog and the other
		// screens share the same cube list.
		weatherManager = ((PocketGribApp)getActivity().getApplicationContext()).getWeatherManager();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated with no parent because AlertDialog.Builder.setView attaches it
		// later.
		View v = inflater.inflate(R.layout.dialog_layers, null);
		
		// The rows use a custom checked-item layout whose text goes into android.R.id.text1, so
		// setItemChecked can show a check mark on each row.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.custom_list_item_checked, android.R.id.text1);
		
		// This is final because the OK listener captures it to read the check states when the user
		// confirms.
		final ListView modeList = (ListView) v.findViewById(R.id.layersListView);
		modeList.setAdapter(adapter);
		
		SeekBar transparencySeekBar = (SeekBar)v.findViewById(R.id.transarencySeekBar);
		// The slider and the setting are linked by progress = 200 - adjustment × 100. An
		// adjustment of 1.0 shows as 100, and 0.5 shows as 150, so moving right lowers the
		// adjustment.
		transparencySeekBar.setProgress(200 - (int)(Settings.getInstance().layerTransparencyAdjustment * 100));
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
				 Settings.getInstance().layerTransparencyAdjustment = (200 - seekBar.getProgress()) / 100.0f;
				 Log.d(TAG, "Settings.getInstance().layerTransparencyAdjustment" + Settings.getInstance().layerTransparencyAdjustment);
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	        }
	    });
		
		int numWeatherCubes = weatherManager.getWeatherCubes().size();
		List<WeatherCube> weatherCubes = weatherManager.getWeatherCubes();
		// Row positions are meant to match cube indices. Row s is added and checked while cube s
		// is handled, and the OK handler later reads position s back against cube s. This holds
		// only when each cube adds exactly one row.
		for (int s = 0; s < numWeatherCubes; s++) {
			if (weatherCubes.get(s) instanceof WindCube) {
				adapter.add("Wind");
				modeList.setItemChecked(s, Settings.getInstance().displayWind);
			}
			if (weatherCubes.get(s) instanceof PressureCube) {
				adapter.add("Pressure");
				modeList.setItemChecked(s, Settings.getInstance().displayPressure);
			}
			if (weatherCubes.get(s) instanceof PrecipitationCube) {
				adapter.add("Rain");
				modeList.setItemChecked(s, Settings.getInstance().displayRain);
			}
			if (weatherCubes.get(s) instanceof WaveCube) {
				adapter.add("Waves");
				modeList.setItemChecked(s, Settings.getInstance().displayWaves);
			}
			if (weatherCubes.get(s) instanceof TemperatureCube) {
				adapter.add("Air Temperature");
				modeList.setItemChecked(s, Settings.getInstance().displayAirTemp);
			}
			if (weatherCubes.get(s) instanceof CloudCoverCube) {
				adapter.add("Cloud Cover");
				modeList.setItemChecked(s, Settings.getInstance().displayCloudCover);
			}
			if (weatherCubes.get(s) instanceof RelHumidityCube) {
				adapter.add("Relative Humidity");
				modeList.setItemChecked(s, Settings.getInstance().displayRelHumidity);
			}
			if (weatherCubes.get(s) instanceof CurrentCube) {
				adapter.add("Current");
				modeList.setItemChecked(s, Settings.getInstance().displayCurrents);
			}
			if (weatherCubes.get(s) instanceof CapeCube) {
				adapter.add("CAPE");
				modeList.setItemChecked(s, Settings.getInstance().displayCape);
			}
			if (weatherCubes.get(s) instanceof GeopotentialHeightCube) {
				adapter.add("500mb Height");
				modeList.setItemChecked(s, Settings.getInstance().displayGeopotentialHeight);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
			.setTitle("Layers")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The seek bar is looked up again through the dialog, so the position at the
					// moment OK is pressed is saved.
					SeekBar transparencySeekBar = (SeekBar) ((AlertDialog)dialog).findViewById(R.id.transarencySeekBar);
					Settings.getInstance().layerTransparencyAdjustment = (200 - transparencySeekBar.getProgress()) / 100.0f;
					Log.d(TAG, "Settings.getInstance().layerTransparencyAdjustment" + Settings.getInstance().layerTransparencyAdjustment);
					
					List<WeatherCube> weatherCubes = weatherManager.getWeatherCubes();
					// For each position s, the cube at the same index picks which Settings flag
					// receives that row's recorded checked state. The first matching type in the
					// else-if chain wins.
					for (int s = 0; s < modeList.getCheckedItemPositions().size(); s++) {
						if (weatherCubes.get(s) instanceof WindCube) Settings.getInstance().displayWind = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof PressureCube) Settings.getInstance().displayPressure = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof PrecipitationCube) Settings.getInstance().displayRain = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof WaveCube) Settings.getInstance().displayWaves = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof TemperatureCube) Settings.getInstance().displayAirTemp = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof CloudCoverCube) Settings.getInstance().displayCloudCover = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof RelHumidityCube) Settings.getInstance().displayRelHumidity = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof CurrentCube) Settings.getInstance().displayCurrents = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof CapeCube) Settings.getInstance().displayCape = modeList.getCheckedItemPositions().get(s);
						else if (weatherCubes.get(s) instanceof GeopotentialHeightCube) Settings.getInstance().displayGeopotentialHeight = modeList.getCheckedItemPositions().get(s);
					}
					
					// The check runs after the flags are updated, so it reflects the user's new
					// choices.
					if (!isAnyWeatherLayersVisible()) {
						Toast.makeText(getActivity().getApplicationContext(),
								"No weather layers are selected for display",
								Toast.LENGTH_LONG).show();
					}
					// The caller must set a target fragment and request code before showing this
					// dialog, because the result goes only there. The activity's own intent is
					// passed as the data argument.
					getTargetFragment().onActivityResult(
							getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
				}
			});
		return builder.create();
	}

}
