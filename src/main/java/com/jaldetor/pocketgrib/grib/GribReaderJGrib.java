package com.jaldetor.pocketgrib.grib;

import com.jaldetor.pocketgrib.weather.PressureCube;
import com.jaldetor.pocketgrib.weather.WaveCube;
import com.jaldetor.pocketgrib.weather.WeatherFrame;
import com.jaldetor.pocketgrib.weather.WeatherManager;
import com.jaldetor.pocketgrib.weather.WindCube;

import java.util.Calendar;

/**
 * Console check that loads the GRIB file named by its first argument and prints sample values
 * from the cubes of its WeatherManager.
 */
public class GribReaderJGrib {
	//..................Define object level variables.
	WindCube windCube;
	WaveCube waveCube;
	PressureCube pressureCube;
	
	public static void main(String[] args) {
		GribManager gribManager = new GribManager();
		// The cubes are checked for null, so any cube the manager does not hold is skipped.
		WeatherManager weatherManager = new WeatherManager();
		// Fills the manager from the GRIB file named by the first argument, as the app loads one.
		GribManager.loadGrib(args[0], weatherManager, new GribManager.WeatherRequesterDelegate() {
			public boolean shouldStop() { return false; }
			public void didProgress(float status) { }
			public void didFinishLoading() { }
			public void didFailWithMessage(String message) { System.out.println(message); }
		});

		//----- Value checks: Wind.
		if (weatherManager.getWindCube() != null) {
			System.out.println("Wind");
			// getValue takes time, component, longitude, then latitude.
			System.out.println(weatherManager.getWindCube().size() + " " + weatherManager.getWindCube().getValue(Calendar.getInstance().getTime(),WindCube.PARAM_SPEED_U,-120.0d,35.0d));
			// Combines the u and v components that loadGrib fills; the next calls step
			// 0.5 degrees in longitude, then latitude.
			System.out.println(weatherManager.getWindCube().getVector(Calendar.getInstance().getTime(), WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, -120.0, 35.0));
			System.out.println(weatherManager.getWindCube().getVector(Calendar.getInstance().getTime(), WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, -120.5, 35.0));
			System.out.println(weatherManager.getWindCube().getVector(Calendar.getInstance().getTime(), WindCube.PARAM_SPEED_U, WindCube.PARAM_SPEED_V, -120.5, 35.5));
			for (WeatherFrame frame : weatherManager.getWindCube().getFrames()) {
				System.out.print(frame.getDatetime() + " ");
			}
			System.out.println();
		}

		//----- Value checks: Pressure.
		if (weatherManager.getPressCube() != null) {
			System.out.println("Pressure ");
			System.out.println(weatherManager.getPressCube().size() + " " + weatherManager.getPressCube().getValue(Calendar.getInstance().getTime(),PressureCube.PARAM_PRESSURE,-120.0d,35.0d));
		}

		//----- Value checks: Waves.
		if (weatherManager.getWaveCube() != null) {
			System.out.println("Waves");
			System.out.println("Wave Height: " + weatherManager.getWaveCube().size() + " " + weatherManager.getWaveCube().getValue(Calendar.getInstance().getTime(),WaveCube.PARAM_HEIGHT,-128.0d,35.0d));
			System.out.println("Wave Period: " + weatherManager.getWaveCube().size() + " " + weatherManager.getWaveCube().getValue(Calendar.getInstance().getTime(),WaveCube.PARAM_PERIOD,-128.0d,35.0d));
			System.out.println("Wave Direction: " + weatherManager.getWaveCube().size() + " " + weatherManager.getWaveCube().getValue(Calendar.getInstance().getTime(),WaveCube.PARAM_DIRECTION,-128.0d,35.0d));
			System.out.println("Wave Direction: " + weatherManager.getWaveCube().size() + " " + weatherManager.getWaveCube().getValue(Calendar.getInstance().getTime(),WaveCube.PARAM_DIRECTION,-120.0d,35.0d));
		}
	}
}
