package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.jaldetor.pocketgrib.weather.Weather;
import com.jaldetor.pocketgrib.widgets.SimpleRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the download options held in Settings. Changes are copied back into Settings in onPause
 * and onUserLeaveHint, and written to shared preferences only in onPause.
 */
public class DownloadSettingsActivity extends Activity
{
	private static final String TAG = DownloadSettingsActivity.class.getSimpleName();
	
	// Different models have different available parameters
	static int MODEL_GFS_WEATHER = 767;
	static int MODEL_NOGAPS_WEATHER = Weather.WeatherTypeWind | Weather.WeatherTypePressure;
    static int MODEL_WW3_WEATHER = Weather.WeatherTypeWaves; 
    /**
     * WW3MED shares WW3's mask but sits last in MODEL_WEATHER, because that array is indexed by
     * gribModel value (3 = NOGAPS, 5 = WW3_MED), not by declaration order.
     */
    static int MODEL_WW3MED_WEATHER = Weather.WeatherTypeWaves;
    static int MODEL_COAMPS_WEATHER = Weather.WeatherTypeWind | Weather.WeatherTypePressure;
    static int MODEL_RTOFS_WEATHER = Weather.WeatherTypeCurrent;
    
    // List of model-to-weather allowed mappings
    static int MODEL_WEATHER[] = {
		MODEL_GFS_WEATHER,
	    MODEL_COAMPS_WEATHER,
	    MODEL_WW3_WEATHER,
	    MODEL_NOGAPS_WEATHER, 
	    MODEL_RTOFS_WEATHER,
	    MODEL_WW3MED_WEATHER, 
	};

	/**
	 * Spinner item for a day count. equals lets ArrayAdapter.getPosition find a saved value, and
	 * toString gives labels such as "1 day" or "3 days".
	 */
	private static class ForecastPeriod
	{
		int days;

		ForecastPeriod(int days)
		{
			this.days = days;
		}
        
        /**
         * Keeps input order, so the spinner lists days in the order the model's array gives them.
         */
        public static List<ForecastPeriod> createArray(Integer[] ar) 
        {
            List<ForecastPeriod> result = new ArrayList<ForecastPeriod>(ar.length);
            for (int i = 0; i < ar.length; i++) {
            	result.add(new ForecastPeriod(ar[i]));
            }
            return result;
        }

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ForecastPeriod && days == ((ForecastPeriod)obj).days;
		}
		
		@Override
		public int hashCode()
		{
			// Depends only on days, which keeps it consistent with equals; e.g. 4 days gives 41 *
			// 45 = 1845.
			return 41 * (41 + days);
		}
		
		@Override
		public String toString()
		{
			return (days + (days == 1 ? " day" : " days"));
		}
	}

	/**
	 * Rebuilds every control for Settings.gribModel: it selects the model, shows only that model's
	 * parameter checkboxes, and offers its resolutions, intervals and day counts. gribModel must
	 * be 0 to 5, since it indexes MODEL_WEATHER and picks a switch case.
	 */
	private void populateDownloadSettings() {
        Spinner gribModelSpinner = (Spinner) findViewById(R.id.gribModelSpinner);

		// Set GRIB model dropdown
		String[] modelVals = getResources().getStringArray(R.array.gribModelEntries);
        int[] modelIntVals = getResources().getIntArray(R.array.gribModelValues);
        // Set dropdown option index
        for (int index = 0; index < modelIntVals.length; index++) {
            // Matches the stored model value, then looks up its entry text in the adapter, so the
            // spinner order need not equal the gribModelValues order. This setSelection can fire
            // onItemSelected, which ignores it because the model is unchanged.
            if (Settings.getInstance().gribModel == modelIntVals[index]) { 
                gribModelSpinner.setSelection(
                    ((ArrayAdapter)gribModelSpinner.getAdapter()).getPosition(modelVals[index]));
                break;
            }
        }
        
        // First get a list of parameters available for the selected model
        ArrayList<String> weatherList = Weather.shortDescsForWeatherParams(MODEL_WEATHER[Settings.getInstance().gribModel]);

		// Get parameters layout root
		LinearLayout parametersLayout = (LinearLayout)findViewById(R.id.parametersLayout);
		
        // Set check boxes properly 
        for (int i=0; i < parametersLayout.getChildCount(); i++) {        
            View v = parametersLayout.getChildAt(i);
            if(v instanceof CheckBox) {
                CheckBox cb = (CheckBox)v;
                
                // Only show those check boxes for available params
                if (weatherList.contains(cb.getText())) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setTextColor(Color.BLACK);
                    // A box is checked when its parameter's bit is set in the saved
                    // downloadWeather mask.
                    if ((Settings.getInstance().downloadWeather & Weather.weatherTypeForShortDesc(cb.getText().toString())) > 0) {
                        cb.setChecked(true);
                    	Log.d(TAG, "Checked: " + cb.getText().toString());
                    }
                    else {
                        cb.setChecked(false);
                    }
                }
                else {
                    // First uncheck previous params
                    cb.setChecked(false);
                    // Hidden boxes are also left unchecked, so saveDownloadDialogSettings, which
                    // reads every checkbox, never adds a parameter the model lacks.
                    cb.setVisibility(View.GONE);
                }
            }
        }
        
        // Now set up rest of list items and select those entries that are checked
        // First set up forecast resolution radio list
        Float forecastResolution[] = null;
        Integer forecastDays[] = null;
        Integer forecastInterval[] = null;
        // COAMPS overrides this with 3, its longest period. The other models' lists contain 4, and
        // the free GFS list ends at 2.
        int defaultDays = PocketGribApp.isFreeVersion() ? 2 : 4;    // Fallback when the saved days are not offered
        
        // Determine which resolution and forecast day options to give each grib model
        // Note that the free app has far more limited options
        switch (Settings.getInstance().gribModel) {
            // Case labels are gribModel values and must match setDownloadDefaults and the
            // MODEL_WEATHER indices. A value outside 0 to 5 leaves the arrays null.
            case Settings.GRIB_MODEL_GFS:
            	if (PocketGribApp.isFreeVersion()) {
            		// GFS: 4 options for paid / 2 for lite
			    	forecastResolution = new Float[]{1f, 2f};
			        forecastDays = new Integer[]{1, 2};
	                forecastInterval = new Integer[]{6, 12, 24};
			    } else {
            		forecastResolution = new Float[]{0.25f, 0.5f, 1.0f, 2.0f};
                    forecastDays = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8};
                    forecastInterval = new Integer[]{3, 6, 12, 24};
			    }
                break;
            case Settings.GRIB_MODEL_COAMPS:
                forecastResolution = new Float[]{0.2f, 0.5f, 1f, 2f};
                forecastDays = new Integer[]{1, 2, 3};
                defaultDays = 3;
                forecastInterval = new Integer[]{3, 6, 12, 24};
                break;
            case Settings.GRIB_MODEL_WW3:
                forecastResolution = new Float[]{1f};
                forecastDays = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8};
                forecastInterval = new Integer[]{3, 6, 12, 24};
                break;
            case Settings.GRIB_MODEL_NOGAPS:
                forecastResolution = new Float[]{1f};
                forecastDays = new Integer[]{1, 2, 3, 4, 5, 6, 7};
                forecastInterval = new Integer[]{3, 6, 12, 24};
                break;
            case Settings.GRIB_MODEL_RTOFS:
                forecastResolution = new Float[]{0.25f};
                forecastDays = new Integer[]{1, 2, 3, 4, 5, 6};
                forecastInterval = new Integer[]{24};
                break;
            case Settings.GRIB_MODEL_WW3MED:
				forecastResolution = new Float[]{0.2f, 0.4f, 1f, 2f};
	            forecastDays = new Integer[]{1, 2, 3, 4, 5};
	            forecastInterval = new Integer[]{3, 6, 12, 24};
			    break;
        }

        SimpleRadioGroup resolutionRadioGroup = (SimpleRadioGroup)findViewById(R.id.forecastResolutionRadioGroup);
        // Labels are built from the same array passed as values, so label i names value i. For
        // example, 0.25f shows as "0.25°" and 1f as "1.0°", because Float.toString keeps one
        // decimal.
        resolutionRadioGroup.setRadioButtonLabelValues(numericalList(forecastResolution, "\u00b0", "\u00b0", ""), forecastResolution, Settings.getInstance().forecastResolution);

        // Now for list of forecast time intervals
        SimpleRadioGroup forecastIntervalRadioGroup = (SimpleRadioGroup)findViewById(R.id.forecastIntervalRadioGroup);
        // Singular and plural units are both "h"; e.g. 3 shows as "3h".
        forecastIntervalRadioGroup.setRadioButtonLabelValues(numericalList(forecastInterval, "h", "h"), forecastInterval, Settings.getInstance().forecastInterval);
        
        // Now for forecast days periods
        Spinner fdSpinner = (Spinner)findViewById(R.id.forecastDaysSpinner);
        
    	// Generate spinner list of allowed forecast periods
        List<ForecastPeriod> fps = ForecastPeriod.createArray(forecastDays);
        // ArrayAdapter displays each item's toString, so the labels come from ForecastPeriod.
        ArrayAdapter<ForecastPeriod> adapter = new ArrayAdapter<ForecastPeriod>(getApplicationContext(),
        		R.layout.simple_spinner_item, fps);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        fdSpinner.setAdapter(adapter);
        
        // Set previously selected option index
        int fdPos = adapter.getPosition(new ForecastPeriod(Settings.getInstance().forecastDays));
        // getPosition relies on ForecastPeriod.equals. A saved day count this model does not offer
        // (e.g. 8 after switching to COAMPS) falls back to defaultDays.
        if (fdPos == -1) {
            // Fix up for defaults
            fdSpinner.setSelection(adapter.getPosition(new ForecastPeriod(defaultDays)));
        } else {
            fdSpinner.setSelection(fdPos);
        }
	}

	/**
	 * Copies the controls into Settings only; writing to preferences happens in onPause.
	 */
	private void saveDownloadDialogSettings() {
        Spinner gribModelSpinner = (Spinner) findViewById(R.id.gribModelSpinner);
        int[] modelIntVals = getResources().getIntArray(R.array.gribModelValues);
        // Indexed by spinner position, so gribModelValues must be in the same order as the
        // spinner's entries.
        Settings.getInstance().gribModel = modelIntVals[gribModelSpinner.getSelectedItemPosition()];
   		
        SimpleRadioGroup resolutionRadioGroup = (SimpleRadioGroup)findViewById(R.id.forecastResolutionRadioGroup);
        // The values are the Float[] given in populateDownloadSettings, hence the cast.
        Settings.getInstance().forecastResolution = (Float)resolutionRadioGroup.getCheckedRadioButtonValue();

        Spinner forecastDaysSpinner = (Spinner)findViewById(R.id.forecastDaysSpinner);
        int[] values = getResources().getIntArray(R.array.forecastPeriodValues);
        // Maps spinner position through forecastPeriodValues, so that array must line up with the
        // day list shown; e.g. position 2 must mean 3 days.
        Settings.getInstance().forecastDays = values[forecastDaysSpinner.getSelectedItemPosition()];

        SimpleRadioGroup forecastIntervalRadioGroup = (SimpleRadioGroup)findViewById(R.id.forecastIntervalRadioGroup);
        Settings.getInstance().forecastInterval = (Integer)forecastIntervalRadioGroup.getCheckedRadioButtonValue();
        
        // Now save parameter list
        LinearLayout parameterCheckBoxLayout = (LinearLayout)findViewById(R.id.parametersLayout);
        // Cleared before OR-ing, so bits from a previous model or an earlier save do not survive.
        Settings.getInstance().downloadWeather = 0;

		// Save list of download weather params based on which checkboxes were checked
        // Iterate through parameter layout
        for (int i=0; i < parameterCheckBoxLayout.getChildCount(); i++) {        
            View v = parameterCheckBoxLayout.getChildAt(i);
            if(v instanceof CheckBox) {
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked()) {
                    Settings.getInstance().downloadWeather |= Weather.weatherTypeForShortDesc(cb.getText().toString());
                }
            }        
        }
	}

	/* 
	 * Set the defaults that make sense for each grib model.
	 * This will override any previous saved settings
	 */
	private void setDownloadDefaults() {
        // Simply set defaults for whatever the currently selected model is
		Settings s = Settings.getInstance(); 

		// Case numbers are gribModel values and match populateDownloadSettings. An unlisted model
		// leaves the earlier settings untouched.
		switch(s.gribModel) {
		case Settings.GRIB_MODEL_GFS: // NOAA GFS, with the free edition's defaults among the options it offers
			s.downloadWeather = Weather.WeatherTypeWind | Weather.WeatherTypePressure | Weather.WeatherTypePrecipitation;
			s.forecastResolution = PocketGribApp.isFreeVersion() ? 1.0f : 0.5f;
            s.forecastInterval = 6;
			s.forecastDays = PocketGribApp.isFreeVersion() ? 2 : 4;
			break;
		case Settings.GRIB_MODEL_COAMPS:
			s.downloadWeather = Weather.WeatherTypeWind | Weather.WeatherTypePressure;
			s.forecastResolution = 0.2f;
            s.forecastInterval = 6;
			s.forecastDays = 3;
			break;
		case Settings.GRIB_MODEL_WW3: // NOAA WW3
			s.downloadWeather = Weather.WeatherTypeWaves;
			s.forecastResolution = 1.0f;
            s.forecastInterval = 6;
			s.forecastDays = 4;
			break;
		case Settings.GRIB_MODEL_NOGAPS:
			s.downloadWeather = Weather.WeatherTypeWind | Weather.WeatherTypePressure;
			s.forecastResolution = 1.0f;
            s.forecastInterval = 6;
			s.forecastDays = 4;
			break;
		case Settings.GRIB_MODEL_RTOFS: // NOAA RTOFS
			s.downloadWeather = Weather.WeatherTypeCurrent;
			s.forecastDays = 4;
            s.forecastInterval = 24;
			s.forecastResolution = 0.25f;		// RTOFS is fixed at 0.25
			break;
		case Settings.GRIB_MODEL_WW3MED:
			s.downloadWeather = Weather.WeatherTypeWaves;
			s.forecastResolution = 0.4f;
			s.forecastDays = 4;
            s.forecastInterval = 6;
			break;
		}
	}

	/**
	 * Shortcut with no text between the number and the unit.
	 */
	String[] numericalList(Number[] ar, String singularUnits, String pluralUnits)
	{
		return numericalList(ar, singularUnits, pluralUnits, "");
	}

	/**
	 * Builds one label per value as number + preStr + unit. A value whose int, float or double
	 * form is 1 takes the singular unit; e.g. 2 with "h" gives "2h", and 0.25f with "°" gives
	 * "0.25°".
	 */
	String[] numericalList(Number[] ar, String singularUnits, String pluralUnits, String preStr)
	{
		String items[] = new String[ar.length];
		for (int i=0; i<ar.length; i++)
		{
			Number value = ar[i];
			if (value.intValue() != 1 && value.floatValue() != 1.0f && value.doubleValue() != 1.0)
			{
				items[i] = (value + preStr + pluralUnits);
			}
			else
			{
				items[i] = (value + preStr + singularUnits);
			}
		}
		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setTitle("Download Settings");
		// The content view must be set before the findViewById calls below.
		setContentView(R.layout.dialog_download_settings);

		// Populate the parameters layout with all possible parameter checkboxes
        // (and actual number of parameters will change dependent upon selected model)
        List<String> weatherList = Weather.shortDescsForWeatherParams(Weather.WeatherTypeAllWeather);
        // Checkboxes are added once, one per description from this mask. populateDownloadSettings
        // only shows, hides and checks them, so their text must match the Weather short
        // descriptions exactly.
        LinearLayout parametersLayout = (LinearLayout)findViewById(R.id.parametersLayout);

		// Add all possible params
		for (int i=0; i < weatherList.size(); i++)
		{
			CheckBox checkBox = new CheckBox(getApplicationContext());
			checkBox.setText(weatherList.get(i));

			// For simplicity just add all the possible parameter checkboxes once
			// And set/select with values based on whether the selected grib 
			// has that parameter in its gribParams. 
			parametersLayout.addView(checkBox);
		}

        Spinner gribModelSpinner = (Spinner) findViewById(R.id.gribModelSpinner);
        gribModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Only a real model change resets the defaults. This also fires on the initial
                // selection and after setSelection in populateDownloadSettings, and the comparison
                // keeps those calls from wiping saved settings.
                if (Settings.getInstance().gribModel != getResources().getIntArray(R.array.gribModelValues)[pos])
                {
                    // Save selected model
                    Settings.getInstance().gribModel = getResources().getIntArray(R.array.gribModelValues)[pos];

                    // Grib model changed so need to change date/resolution/parameter options to new defaults
                    setDownloadDefaults();  // Revert to new model defaults
                    // Defaults are set first, so the controls are rebuilt from the new model's
                    // values.
                    populateDownloadSettings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Set screen defaults
        populateDownloadSettings();
}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Controls are copied into Settings before Settings is written to preferences.
		saveDownloadDialogSettings();
        Settings.getInstance().saveUserSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
		FlurryAgent.onEndSession(this);
	}

	@Override 
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		// Runs before onPause when the user leaves the screen. It saves into Settings only;
		// onPause persists it.
		Log.d(TAG, "onUserLeaveHint");

		// Save current dialog state
		saveDownloadDialogSettings();
	}

}
