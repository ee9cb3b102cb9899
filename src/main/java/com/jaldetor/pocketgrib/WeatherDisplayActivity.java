/*
 * Shows the weather held by the application's WeatherManager in three action-bar tabs (map,
 * meteogram and data table), each backed by a fragment kept in R.id.container. With no weather
 * loaded, the activity hands the last opened GRIB file to GribManagerActivity, if there is one,
 * and finishes. The selected tab and a map location survive recreation through the saved-instance
 * bundle, and getLocation and setLocation expose that location. User settings are written to the
 * default shared preferences each time the activity pauses.
 */
package com.jaldetor.pocketgrib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.utilities.LocationCoordinate2D;

import java.io.File;

public class WeatherDisplayActivity extends Activity implements ActionBar.TabListener
{
	private static final String TAG = "WeatherDisplayActivity";

	// Menu IDs
	private static final int MENU_HELP = 201;
	private static final int MENU_SETTINGS = 202;
	private static final int MENU_ABOUT = 203;

	/**
	 * Restored from and saved to the "location" key of the instance-state bundle; it stays null
	 * until it is set or restored.
	 */
	private LocationCoordinate2D location;
	
	private WeatherManager weatherManager;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: " + this);
		Log.d(TAG, "savedInstanceState: " + savedInstanceState);
		
		// get reference to Weather Manager and return if it has no weather to display
		weatherManager = ((PocketGribApp)getApplicationContext()).getWeatherManager();
		if (!weatherManager.hasWeather())
		{
			Log.d(TAG, "Weather Manger has no weather so ending activity");
			
			// Null and empty both mean no file was opened before, so nothing is relaunched and the
			// activity only finishes.
			if (Settings.getInstance().lastOpenedGribFile != null && !Settings.getInstance().lastOpenedGribFile.equals(""))
			{
				Log.d(TAG, "lastOpenedGribFile: " + Settings.getInstance().lastOpenedGribFile);
				
				Intent gribintent = new Intent(getApplicationContext(), GribManagerActivity.class);
				gribintent.setData(Uri.fromFile(new File(Settings.getInstance().lastOpenedGribFile)));
				// If GribManagerActivity is already in the task, the activities above it are
				// cleared so it comes to the front rather than being stacked again.
				gribintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.d(TAG, "Starting activity with intent: " + gribintent);
				startActivity(gribintent);
			}
			
			finish();
		}

		setContentView(R.layout.weather_display);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		float displayScaleFactor = getApplicationContext().getResources().getDisplayMetrics().density;

		ActionBar actionBar = getActionBar();
		// In tab mode, adding the first tab selects it, which runs onTabSelected and creates the
		// map fragment.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Map Tab
		ActionBar.Tab tab = actionBar.newTab()
				.setText("Map")
				.setTag("map")
				.setTabListener(this);
		actionBar.addTab(tab);

		// Meteogram Tab
	    tab = actionBar.newTab()
	    		.setText("Meteogram")
	    		.setTag("meteogram")
				.setTabListener(this);
	    actionBar.addTab(tab);
	    
		// Data Tab
	    tab = actionBar.newTab()
	    		.setText("Data")
	    		.setTag("dataTable")
				.setTabListener(this);
	    actionBar.addTab(tab);

		// Selecting the saved index runs onTabUnselected and onTabSelected, so the default map tab
		// is detached and the saved tab's fragment is shown.
		if (savedInstanceState != null)
		{
			// restore active tab
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
	
			// get the location we were looking at
			if (savedInstanceState.containsKey("location"))
			{
				location = (LocationCoordinate2D)savedInstanceState.getParcelable("location");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG, "onCreateOptionsMenu:" + menu.size());
		
		// These IDs are matched in onOptionsItemSelected, which starts the matching activity.
		MenuItem menuItem = menu.add(0, MENU_SETTINGS, 0, "Settings");
		menuItem.setIcon(R.drawable.ic_menu_preferences);
		menuItem = menu.add(0, MENU_HELP, 0, "Help");
		menuItem.setIcon(R.drawable.ic_menu_help);
		menuItem = menu.add(0, MENU_ABOUT, 0, "About");
		menuItem.setIcon(R.drawable.ic_menu_info_details);

		return (true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected");

		switch (item.getItemId())
		{
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		default:
			return (super.onOptionsItemSelected(item));
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Writes the singleton's user fields back to the same default preferences that
		// SettingsActivity edits.
		Settings.getInstance().saveUserSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved as a position, so restoring depends on the tabs being added in the same order as
		// in onCreate.
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
		
		if (location != null)
		{
			outState.putParcelable("location", location);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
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
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Log.d(TAG, tab.getTag().toString());
		
		String fragmentTag = tab.getTag().toString();		
	    String fragmentClass = null;
	    
	    if (fragmentTag.equals("map"))
	    {
	    	fragmentClass = WeatherMapFragment.class.getName();
	    }
	    else if (fragmentTag.equals("meteogram"))
	    {
	    	fragmentClass = MeteogramFragment.class.getName();
	    }
	    else if (fragmentTag.equals("dataTable"))
	    {
	    	fragmentClass = DataTableFragment.class.getName();
	    }
	    
	    // Fragments are found by the tab's tag, so each tab reuses the single fragment it created
	    // earlier.
	    Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
	    
	    // On first selection the fragment is added in its own transaction that commits right away.
	    // Later selections find it detached by onTabUnselected and reattach it inside the tab's
	    // transaction ft, which keeps the fragment instance and its state.
	    if (fragment == null)
	    {
	        // Create new fragment
	        fragment = Fragment.instantiate(getApplicationContext(), fragmentClass);

	        // Add the fragment to the activity in its own transaction
	        getFragmentManager().beginTransaction().add(R.id.container, fragment, fragmentTag).commit();
	    }
	    else if (fragment.isDetached())
	    {
	        // If existing, attach the fragment 
	    	Log.d(TAG, "onTabSelected attaching fragment " + fragmentTag);
	    	ft.attach(fragment);
	    }
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Log.d(TAG, "onTabUnselected: " + tab.getTag().toString());
		
		// Detaching removes the view but leaves the fragment registered under its tag, so
		// onTabSelected can find and reattach it.
		Fragment fragment = getFragmentManager().findFragmentByTag(tab.getTag().toString());
	    if (fragment != null)
	    {
	    	// Detach the fragment. 
	    	ft.detach(fragment);
	    }
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);  

		if(hasFocus)
		{
			Log.i(TAG, "onWindowFocusChanged");
			
			// The focus change is forwarded to the map fragment looked up by its "map" tag.
			WeatherMapFragment weatherMapFragment = (WeatherMapFragment) getFragmentManager().findFragmentByTag("map"); 
			weatherMapFragment.onWindowFocusChanged(hasFocus);
		}
	}
	
	public LocationCoordinate2D getLocation()
	{
		return location;
	}

	public void setLocation(LocationCoordinate2D location)
	{
		this.location = location;
	}
	
}
