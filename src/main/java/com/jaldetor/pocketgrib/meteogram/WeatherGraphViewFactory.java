/*
 * Picks the meteogram view for a weather cube by testing its runtime type against ten cube classes
 * in turn and building the matching graph view with the given context; any other cube prints a
 * console message and yields null.
 */
package com.jaldetor.pocketgrib.meteogram;

import android.content.Context;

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
import com.jaldetor.pocketgrib.weather.WindCube;

public class WeatherGraphViewFactory {
    public static WeatherGraphView getWeatherGraphView(WeatherCube cube, Context context) {

        // Checks run top to bottom and the first match wins, so if one cube class extends another
        // listed here, its place in this order decides which view it gets.
        if (cube instanceof WindCube)
            return new WindGraphView(context);
        if (cube instanceof PressureCube)
            return new PressureGraphView(context);
        if (cube instanceof PrecipitationCube)
            return new PrecipitationGraphView(context);
        if (cube instanceof TemperatureCube)
            return new TemperatureGraphView(context);
        if (cube instanceof CloudCoverCube)
            return new CloudCoverGraphView(context);
        if (cube instanceof RelHumidityCube)
            return new RelHumidityGraphView(context);
        if (cube instanceof CapeCube)
            return new CapeGraphView(context);
        if (cube instanceof WaveCube)
            return new WaveGraphView(context);
        if (cube instanceof CurrentCube)
            return new CurrentGraphView(context);
        if (cube instanceof GeopotentialHeightCube)
            return new GeopotentialHeightGraphView(context);

        // A null cube also ends up here, since instanceof is false for null; callers must handle
        // the null return.
        System.out.println("Unsupported weather cube: " + cube);
        return null;
    }


}
