/*
 * Produces values for a time between two loaded frames. It asks both frames at the same point and
 * weights them by how far datetime lies between their timestamps. It keeps no grid of its own,
 * since values stays null, so the inherited getValue reaches these overrides, which read
 * previousFrame and nextFrame instead.
 */
package com.jaldetor.pocketgrib.weather;

import com.jaldetor.pocketgrib.weather.utilities.WeatherUtils;

import java.util.Date;

// WeatherFrame that automatically handles interpolating between WeatherFrames.
public class HybridWeatherFrame extends WeatherFrame {
  protected WeatherFrame previousFrame;
  protected WeatherFrame nextFrame;

  public HybridWeatherFrame(WeatherCube cube, Date date) {
  }

  public HybridWeatherFrame(WeatherCube owner, Date datetime, WeatherFrame previousFrame, WeatherFrame nextFrame) {
    this.owner = owner;
    this.datetime = datetime;
    this.values = null;
    this.previousFrame = previousFrame;
    this.nextFrame = nextFrame;
  }

  public float interpolatedDirection(int parameter, double longitude, double latitude) {
    // The numerator is cast to float, so this is float division, not long division. For example,
    // frames 6 hours apart with datetime 3 hours after the first give alpha 0.5.
    float alpha = (float) (datetime.getTime() - previousFrame.getDatetime().getTime()) 
      / (nextFrame.getDatetime().getTime() - previousFrame.getDatetime().getTime()); 
    // Angles go through WeatherUtils.interpolateDirection, not through the linear blend used in
    // interpolatedValue.
    return WeatherUtils.interpolateDirection(alpha,
      previousFrame.interpolatedDirection(parameter, longitude, latitude), 
      nextFrame.interpolatedDirection(parameter, longitude, latitude)); 
  }

  public float interpolatedValue(int parameter, double longitude, double latitude) {
    float alpha = (float) (datetime.getTime() - previousFrame.getDatetime().getTime()) 
      / (nextFrame.getDatetime().getTime() - previousFrame.getDatetime().getTime()); 
    // Linear blend. With alpha 0.5, values 10 and 20 give 15.
    return ((1 - alpha) * previousFrame.interpolatedValue(parameter, longitude, latitude)) + (alpha * nextFrame.interpolatedValue(parameter, longitude, latitude)); 
  }
}
