package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;

import com.jaldetor.pocketgrib.grib.GribManager;
import com.jaldetor.pocketgrib.weather.WeatherManager;

/**
 * Loads one GRIB file off the UI thread and shows progress in a dialog. It must be constructed on
 * the UI thread.
 */
class GribLoaderThread extends Thread {
	
	private String dialogTitle;
	private Activity activity;
	private String filePath;	// Full filepath to load
	/**
	 * Volatile, so a requestStop call from the UI thread is seen by the loader thread.
	 */
	private volatile boolean stop = false;
	private WeatherManager weatherManager;
	private ProgressDialog progressDialog;
	private Handler handler;
	
	/**
	 * new Handler() binds to the constructing thread's Looper, so dialog updates posted from run()
	 * execute on that thread.
	 */
	GribLoaderThread(Activity activity, String filePath, WeatherManager weatherManager, String title)
	{
		this.activity = activity;
		
		// Dialog must be created on current (UI) thread before we start the loader thread
		handler = new Handler();
		this.filePath = filePath;
		this.dialogTitle = title;
		this.weatherManager = weatherManager;
		initializeDialog(activity);
		progressDialog.show();
	}
	
	private void initializeDialog(Activity activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(dialogTitle);
		progressDialog.setMessage(filePath);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}

	@Override
	public void run() {
		// Load the selected  file
		
		// Clear existing weather data before loading another Grib
		weatherManager.clear();
		GribManager.loadGrib(filePath, weatherManager, 
				new GribManager.WeatherRequesterDelegate() {
	
			@Override
			public void didFailWithMessage(String msg) {
				if (stop) return; // Silently bail
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog = null;
					}
				});
				
				// Show error to user
				ActivityUtilities.showAlertDialog(activity, "Error loading GRIB file", msg, "OK");        
			}
	
			@Override
			public void didFinishLoading() {
				if (stop) return; // Silently bail
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog = null;
						// When loading from the display screen itself, no second copy is started.
						if (!(activity instanceof WeatherDisplayActivity))
							activity.startActivity(new Intent(activity, WeatherDisplayActivity.class));       
					}
				});
			}
	
			@Override
			public void didProgress(final float progress) {
				if (stop) return; // Silently bail
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
				        // progress is a 0-to-1 fraction; e.g. 0.37 becomes 37 of the dialog's max
				        // of 100.
				        progressDialog.setProgress((int)(progress * 100));
				        progressDialog.show();
					}
				});
			}
	
			@Override
			public boolean shouldStop() {
				// Polled by the loader, so requestStop can end a load early.
				return stop;
			}
		});
	}
	
	/**
	 * Called on the UI thread. The callbacks bail once stopped, so the dialog is dismissed here and
	 * updates already posted are dropped.
	 */
	public void requestStop() {
		stop = true;
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) progressDialog.dismiss();
	}
}
