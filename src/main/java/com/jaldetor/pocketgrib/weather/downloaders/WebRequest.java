/*
 * Holds the URL that a WebDownloader fetches. Serialization goes through writeExternal and
 * readExternal, which store the URL as one object. The no-argument constructor lets
 * deserialization create the instance before readExternal fills it.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class WebRequest implements WeatherDownloader.WeatherRequest, Serializable 
{
	private String url;

	public String getUrl()
	{
		return this.url;
	}
	
	public WebRequest(){}
	public WebRequest(String url)
	{
		this.url = url;
	}
	/**
	 * Always returns true and ignores errorMessage.
	 */
	public boolean isValidWithError(String errorMessage)
	{
		return true;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		this.url = (String) in.readObject();
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(this.url);
		
	}
	public void setUrl(String url)
	{
		this.url = url;
	}

}
