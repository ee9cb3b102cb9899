/*
 * Base for weather downloaders. A caller passes a WeatherRequest and a delegate to
 * downloadRequest, and the subclass reports progress, failure or the finished bytes through the
 * delegate's callbacks. Subclasses fill fileName and contentType during a download, and
 * requestStop sets a flag that subclasses check in order to end early.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import java.io.Externalizable;

public abstract class WeatherDownloader
{
	protected String fileName;
	protected String contentType;
	/**
	 * Volatile because requestStop sets it on one thread while a download running on another
	 * thread reads it.
	 */
	protected volatile boolean stop = false;
	
	
	public static abstract class WeatherDownloaderDelegate
	{
		public abstract void downloaderDidFinishDownloadingData(WeatherDownloader downloader, byte[] data);
		public abstract void downloaderDidFailWithMessage(String message);
		public abstract void downloaderDidUpdateProgress(float progress, String message, String suffix);
	}
	public static interface WeatherRequest extends Externalizable
	{}
	
	public abstract void downloadRequest(WeatherRequest request, WeatherDownloaderDelegate delegate);
	public abstract WeatherRequest getRequest();
	
	public static class InvalidWeatherRequestException extends Exception
	{
		private static final long serialVersionUID = 8620202016896804267L;
		public InvalidWeatherRequestException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	public String getFileName()
	{
		return fileName;
	}
	
	public void requestStop()
	{
		this.stop = true;
	}
	public String getContentType()
	{
		return this.contentType;
	}
}
