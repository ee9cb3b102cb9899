/*
 * Turns a bit set of weather types into the drawable icon IDs to show for it. Each
 * Weather.WeatherType flag is tested on its own, so the list gets one icon per set bit, ordered
 * from wind up to geopotential height. An input of 0 gives an empty list.
 */
package com.jaldetor.pocketgrib.resources;

import com.jaldetor.pocketgrib.R;
import com.jaldetor.pocketgrib.weather.Weather;

import java.util.ArrayList;

public class WeatherResources {
  /**
   * Example: WeatherTypeWind | WeatherTypeWaves (1 | 16 = 17) gives [icon_wind, icon_waves]. Bits
   * above the ten known flags add nothing.
   */
  public static ArrayList<Integer> weatherIcons(int weatherParams) {
    ArrayList<Integer> weatherIcons = new ArrayList<Integer>();
    if ((weatherParams & Weather.WeatherTypeWind) > 0) {
      weatherIcons.add(R.drawable.icon_wind);
    }
    if ((weatherParams & Weather.WeatherTypePressure) > 0) {
      weatherIcons.add(R.drawable.icon_pressure);
    }
    if ((weatherParams & Weather.WeatherTypePrecipitation) > 0) {
      weatherIcons.add(R.drawable.icon_rain);
    }
    if ((weatherParams & Weather.WeatherTypeAirTemperature) > 0) {
      weatherIcons.add(R.drawable.icon_airtemp);
    }
    if ((weatherParams & Weather.WeatherTypeWaves) > 0) {
      weatherIcons.add(R.drawable.icon_waves);
    }
    if ((weatherParams & Weather.WeatherTypeCloudCover) > 0) {
      weatherIcons.add(R.drawable.icon_cloudcover);
    }
    if ((weatherParams & Weather.WeatherTypeRelativeHumidity) > 0) {
      weatherIcons.add(R.drawable.icon_relhumidity);
    }
    if ((weatherParams & Weather.WeatherTypeCAPE) > 0) {
      weatherIcons.add(R.drawable.icon_cape);
    }
    if ((weatherParams & Weather.WeatherTypeCurrent) > 0) {
      weatherIcons.add(R.drawable.icon_currents);
    }
    if ((weatherParams & Weather.WeatherTypeGeopotentialHeight) > 0) {
      weatherIcons.add(R.drawable.icon_geopotentialheight);
    }

    return weatherIcons;
  }
}
