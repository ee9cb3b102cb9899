/*
 * Downloads a WebRequest's URL over HTTP in an Android AsyncTask and hands the bytes to the
 * delegate. downloadRequest checks connectivity and then starts DownloadWeather. Its background
 * step fetches the URL, records fileName and contentType from the response, publishes read
 * progress, and unpacks bzip2 data when the file name contains .bz2. onProgressUpdate and
 * onPostExecute run on the UI thread and forward progress, the error message or the finished bytes
 * to the delegate. The connection field is non-null only while a fetch is underway, which is what
 * isReceiving reports.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import android.os.AsyncTask;
import android.util.Log;

import com.jaldetor.pocketgrib.PocketGribApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2InputStream;

public class WebDownloader extends WeatherDownloader
{
	private WebRequest request;
	
	/**
	 * Assigned when downloadUrl opens the connection and cleared in its finally block.
	 */
	HttpURLConnection connection;
	int totalBytesAvailable;
	int totalBytesDownloaded;
	int estimatedBytesAvailable;
	WeatherDownloaderDelegate delegate;

	public WebDownloader()
	{
		super();
	}
	boolean isReceiving()
	{
		return (connection != null);
	}

	@Override
	public void downloadRequest(WeatherRequest request,	WeatherDownloaderDelegate delegate)
	{
		// Any other WeatherRequest type fails this cast with a ClassCastException.
		this.request = (WebRequest) request;
		this.delegate = delegate;
		this.totalBytesAvailable = 0;
		this.totalBytesDownloaded = 0;
		// When offline, the delegate gets the failure synchronously and no task is started.
		if (!PocketGribApp.isNetworkAvailable())
		{
			delegate.downloaderDidFailWithMessage("Internet connection not currently available.");
		}
		else
		{
			System.out.println(this.request.getUrl());
			delegate.downloaderDidUpdateProgress(0, "Requesting GRIB", "");
			// execute returns at once; doInBackground runs off the UI thread.
			new DownloadWeather().execute(this.request.getUrl());
		}
	}
	
	
	
	
	
	// Implements HTTP Download task.
	private class DownloadWeather extends AsyncTask<String, Float, ByteArrayOutputStream>
	{
		/**
		 * Set on the background thread and read in onPostExecute, where a non-null value wins over
		 * any result.
		 */
		Exception exception = null;
	     protected ByteArrayOutputStream doInBackground(String... urls)
	     {
	    	 ByteArrayOutputStream results = null;
	         try
	         {
	        	 // Network errors and non-2xx responses both arrive here as IOException and are
	        	 // kept for onPostExecute.
	        	 results = downloadUrl(urls[0]);
	         }    
	         catch (IOException e)
	         {
	             exception = e;
	             return null;
	         }
	         
	         // Expand bz2archive
	         if (contentType.equals("application/x-bzip2"))
	         {
	        	 // contentType cannot be null here, because a successful downloadUrl always ends
	        	 // by setting one of two fixed values.
	        	 ByteArrayOutputStream expanded = new ByteArrayOutputStream();
	        	 InputStream is = new ByteArrayInputStream(results.toByteArray());
	        	 
	 			// Skip the first two bytes of the bzip stream
	 			try
				{
					// CBZip2InputStream expects to start reading after the two signature bytes, so
					// those bytes are consumed first.
					is.skip(2);
					CBZip2InputStream gribFileStream = new CBZip2InputStream(is);
					byte buffer[] = new byte[4096];
					int n = 0;
					// Cancelling the task stops decompression, and the bytes expanded so far are
					// returned.
					while ((-1 != (n = gribFileStream.read(buffer))) && !isCancelled())
					{
						expanded.write(buffer, 0, n);
					}
					is.close();
					gribFileStream.close();
		        	return expanded;
				}
				catch (IOException e)
				{
					exception = e;
					return null;
				}
	        	 finally
	        	 {
	        		 try
	        		 {
	        			 // Closes the compressed buffer whether decompression succeeded or failed;
	        			 // errors from close are ignored.
	        			 results.close();
	        		 }
	 	 			catch (IOException e)
	 	 			{
	 	 			}
	        		 
	        	 }
	         }
	         return results;
	     }

	     @Override
	     protected void onPostExecute(ByteArrayOutputStream results)
	     {
	       // After requestStop nothing is delivered, not even a failure.
	       if (stop) return;
	       // A stored exception is reported in place of any result.
	       if (exception != null)
	       {
	    	   delegate.downloaderDidFailWithMessage(exception.getMessage());
	       }
	       else
	       {
	    	   if (results != null)
	    	   {
	    		   System.out.println("onPostExecute bytes: " + results.size());
	    		   delegate.downloaderDidFinishDownloadingData(WebDownloader.this, results.toByteArray());
	    	   }
	    	   else System.out.println("Error. Results is null");
	       }
	     }
	     
	     @Override
	     protected void onProgressUpdate(Float... values)
	     {
	    	 delegate.downloaderDidUpdateProgress(values[0], "Downloading", "");
	     }

	private ByteArrayOutputStream downloadUrl(String myurl) throws IOException
	{
		InputStream is = null;
		ByteArrayOutputStream byteStream = null;
		    try
		    {
		        URL url = new URL(myurl);
		        // Publishing the connection in the field makes isReceiving true until the finally
		        // block clears it.
		        HttpURLConnection conn = connection = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(10000 /* milliseconds */);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        // Starts the query
		        conn.connect();
		        // getResponseCode waits for the status line, and any status outside 200 to 299
		        // becomes an IOException below.
		        int response = conn.getResponseCode();
		        // Reported to the delegate by onPostExecute, on the UI thread.
		        if ((response / 100) != 2)
		        {
		        	if (response == 404)
		        	{
		        		throw new IOException("No data exists for this weather model in the location you have requested");
		        	}
		        	else
		        	{
		        		throw new IOException("HTTP error: " + response);
		        	}
		        }
		        String contentTypeHeader = conn.getHeaderField("Content-Type");
		        // Only the media type before the first semicolon is kept, e.g. "text/plain;
		        // charset=utf-8" gives "text/plain".
		        if (contentTypeHeader != null && contentTypeHeader.indexOf(";") != -1)
		        {
		        	contentType = contentTypeHeader.split(";")[0];
		        }
		        else if (contentTypeHeader != null)
		        {
		        	contentType = contentTypeHeader;
		        }
		        else
		        {
		        	contentType = null;
		        }

		        int totalLength  = conn.getContentLength();
		        // An unknown length (-1) falls back to 100000 as the progress denominator.
		        if (totalLength == -1) totalLength = 100000;
		        
		        
		        // Get the filename
		        String contentDisposition  = conn.getHeaderField("Content-Disposition");
		        if (contentDisposition != null && contentDisposition.indexOf("attachment; filename=") != -1)
		        {
		        	// For example "attachment; filename=a.grb" gives "a.grb".
		        	fileName = contentDisposition.replace("attachment; filename=", "");
		        }
		        else
		        {
		        	// Used when the server sends no attachment file name.
		        	fileName = "GFS";
		        }
		        
		        Map<String, List<String>> headers = conn.getHeaderFields();
		        System.out.println(headers);

		        Log.d("DEBUG_TAG", "Filename is: " + fileName );
		        Log.d("DEBUG_TAG", "Content type is: " + contentType );
		        
		        // bzip compressed
		        if (fileName.contains(".bz2")) 
		        {
		        	// This overrides the header-derived value, so the final contentType depends
		        	// only on the file name. For example "a.grb.bz2" gives fileName "a.grb" with
		        	// the bzip2 type.
		        	contentType = "application/x-bzip2";
		        	fileName = fileName.replace(".bz2", "");
		        }
		        else
		        {
		        	contentType = "application/octet-stream";
		        }
		        
		        
		        // Convert the InputStream into a byte array
		        is = conn.getInputStream();
		     
		        
		        byteStream  = new ByteArrayOutputStream();
		        
		        byte[] buffer = new byte[4096];
		        int size;
				
		        // read returns -1 at end of stream. Cancellation or requestStop also ends the loop and
		        // keeps the bytes read so far.
		        while (  (size = is.read(buffer, 0, 4096) ) > 0 && !isCancelled() && !stop )
				{
					System.out.println("Reading chunk: " + size);
					byteStream.write(buffer, 0, size);
					System.out.println("Size: " + byteStream.size());
					// Growing the denominator keeps progress below 1 when the estimate is too
					// small. With the 100000 fallback, after 25 chunks the size is 102400, the
					// total becomes 104096 and progress is about 0.98.
					if (byteStream.size() > totalLength) totalLength += 4096;
					publishProgress(((float) byteStream.size()/totalLength));
				}
		        
		    // Makes sure that the InputStream is closed after the app is
		    // finished using it.
		    }
		    finally
		    {
		        // Runs even when an exception is thrown; byteStream itself is not closed here.
		        connection = null;
		        if (is != null)
		        {
		            is.close();
		        } 
		    }
		    // After cancel or requestStop, this holds the bytes read so far rather than the full
		    // file.
		    return byteStream;
	}
	
    
    }


	/**
	 * Returns the request from the last downloadRequest call, or null before the first call.
	 */
	@Override
	public WeatherRequest getRequest()
	{
		return this.request;
	}
}
