/*
 * Builds the legend view that matches the runtime type of a weather cube. Each view is configured
 * with its base unit, a display unit from Settings, a title and any sample values, and is sized
 * for a LinearLayout. Each branch picks one kind of legend: wind barbs, a shaded colour bar, wave
 * or current arrows, or a labelled tick scale for pressure and geopotential height. The first
 * matching instanceof check wins. A cube of any other type leaves legendView null, so
 * setLayoutParams then throws NullPointerException, and callers must pass one of the handled
 * types.
 */
package com.jaldetor.pocketgrib.legend;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.jaldetor.pocketgrib.Settings;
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
import com.jaldetor.pocketgrib.weather.utilities.WeatherGraphics;
import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.Arrays;
import java.util.List;

public class LegendViewBuilder {
    /**
     * Returns a view with layout params but no parent. Width and height are converted from dp to
     * pixels using the context's display metrics.
     */
    public static LegendView createLegendView(Context context, WeatherCube cube) {
        LegendView legendView = null;

        // Default size is 52 x 180 dp. The CAPE and geopotential height branches widen it to 55
        // and 56 dp, and the height stays 180 dp in every branch.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());

        Settings.getInstance();

        if (cube instanceof WindCube) {
            legendView = new WindBarbLegendView(context);
            // Wind uses base unit code 1 of the speed unit type, with the display unit taken from
            // the wind speed setting.
            legendView.setBaseUnit(1);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_SPEED);
            legendView.setUnit(Settings.getInstance().unitsWindSpeed);
            legendView.setParameter("Wind");
        } else if (cube instanceof TemperatureCube) {
            legendView = new ShadedLegendView(context);
            ((ShadedLegendView) legendView).setColorRange(WeatherGraphics.getAirTempColorRange());
            legendView.setBaseUnit(1);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_TEMPERATURE);
            legendView.setUnit(Settings.getInstance().unitsTemperature);
            legendView.setParameter("Air Temperature");
        } else if (cube instanceof PrecipitationCube) {
            legendView = new ShadedLegendView(context);
            ((ShadedLegendView) legendView).setColorRange(WeatherGraphics.getPrecipitationColorRange());
            // Precipitation rate is classed under the speed unit type with base code 4, and shown
            // in the precipitation rate unit setting.
            legendView.setBaseUnit(4);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_SPEED);
            legendView.setUnit(Settings.getInstance().unitsPrecipitationRate);
            legendView.setParameter("Precipitation");
        } else if (cube instanceof CloudCoverCube) {
            legendView = new ShadedLegendView(context);
            ((ShadedLegendView) legendView).setColorRange(WeatherGraphics.getCloudCoverColorRange());
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_RATIO);
            // Cloud cover, relative humidity and CAPE set unit equal to baseUnit (0), so their
            // shaded legends never convert the tick values.
            legendView.setUnit(0);
            legendView.setParameter("Cloud Cover");
        } else if (cube instanceof RelHumidityCube) {
            legendView = new ShadedLegendView(context);
            ((ShadedLegendView) legendView).setColorRange(WeatherGraphics.getRelativeHumidityColorRange());
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_RATIO);
            legendView.setUnit(0);
            legendView.setParameter("Relative Humidity");
        } else if (cube instanceof CapeCube) {
            legendView = new ShadedLegendView(context);
            ((ShadedLegendView) legendView).setColorRange(WeatherGraphics.getCapeColorRange());
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_ENERGY);
            legendView.setUnit(0);
            legendView.setParameter("Convective Available PE (CAPE)");
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics());
        } else if(cube instanceof WaveCube) {
            legendView = new ArrowLegendView(context);
            ((ArrowLegendView) legendView).setType(ArrowLegendView.WAVE_ARROW_TYPE);
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_HEIGHT);
            legendView.setUnit(Settings.getInstance().unitsHeight);
            legendView.setParameter("Waves");

            // Wave heights in the base height unit, in descending order so the largest arrow is at
            // the top. Arrays.asList gives a fixed-size list backed by this array.
            List<Float> values = Arrays.asList(8.0f, 7.0f, 6.0f, 5.0f, 4.0f, 3.0f, 2.0f, 1.0f);
            ((ArrowLegendView) legendView).setLegendValues(values);
        } else if (cube instanceof CurrentCube) {
            legendView = new ArrowLegendView(context);
            ((ArrowLegendView) legendView).setType(ArrowLegendView.CURRENT_ARROW_TYPE);
            legendView.setBaseUnit(1);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_SPEED);
            legendView.setUnit(Settings.getInstance().unitsCurrentSpeed);
            legendView.setParameter("Current");

            // Current speeds in half-unit steps, drawn top to bottom in this order.
            List<Float> values = Arrays.asList(4.0f, 3.5f, 3.0f, 2.5f, 2.0f, 1.5f, 1.0f, 0.5f);
            ((ArrowLegendView) legendView).setLegendValues(values);
        } else if (cube instanceof PressureCube) {
            legendView = new PressureLegendView(context);
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_PRESSURE);
            legendView.setUnit(Settings.getInstance().unitsPressure);
            legendView.setParameter("Pressure");

            // Must stay in descending order with the largest first, because PressureLegendView
            // takes element 0 as the top of its scale and the last as the bottom, 28 units apart
            // here.
            List<Integer> values = Arrays.asList(1024, 1020, 1016, 1012, 1008, 1004, 1000, 996);
            ((PressureLegendView) legendView).setLegendValues(values);
        } else if (cube instanceof GeopotentialHeightCube) {
            legendView = new GeopotentialHeightLegendView(context);
            legendView.setBaseUnit(0);
            legendView.setBaseUnitType(WeatherUtils.UNIT_TYPE_HEIGHT);
            legendView.setUnit(Settings.getInstance().unitsHeight);
            legendView.setParameter("500mb Height");

            // Evenly 60 apart, so the labels line up with the 60-unit ticks that
            // GeopotentialHeightLegendView draws.
            List<Integer> values = Arrays.asList(5880, 5820, 5760, 5700, 5640, 5580, 5520, 5460);
            ((GeopotentialHeightLegendView) legendView).setLegendValues(values);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        }

        // Applies the chosen width and the shared 180 dp height to whichever view was built.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        legendView.setLayoutParams(layoutParams);

        return legendView;
    }
}
