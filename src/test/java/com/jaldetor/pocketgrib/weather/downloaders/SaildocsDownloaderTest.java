/*
 * Sends a Saildocs request built from Settings to a local weather service and waits for the
 * delegate's result by polling the main looper. The returned bytes are written to a temporary file
 * and parsed with p3.GribFile. Its record types, forecast hours and first grid are compared with
 * the request. The service is stopped in finally, whether or not the checks pass.
 */
package com.jaldetor.pocketgrib.weather.downloaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldetor.pocketgrib.Settings;
import com.jaldetor.pocketgrib.weather.utilities.CoordinateRegion;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p3.GribFile;
import p3.GribRecord;
import weatherservice.WeatherServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SaildocsDownloaderTest {

	/** The request form carries area, resolution, hours and parameters: the GRIB has exactly that grid, those hours and fields. */
	@Test
	public void downloadsTheRequestedGridHoursAndParameters() throws Exception {
		WeatherServiceStandIn standIn = new WeatherServiceStandIn(0);
		try {
			Settings s = Settings.getInstance();
			s.saildocsUrl = standIn.saildocsUrl();
			s.gribModel = Settings.GRIB_MODEL_GFS;
			s.downloadWeather = 7; // wind, pressure, rain
			s.forecastResolution = 1;
			s.forecastDays = 1;
			s.forecastInterval = 12;
			// The region's edges are not whole degrees; at resolution 1 the grid comes back as 45
			// to 35N and 10W to 5E, each edge pushed outward, giving 16 x 11 points.
			SaildocsRequest request = new SaildocsRequest(new CoordinateRegion(-9.6, 44.2, 4.7, 35.3), s);
			// One-element arrays let the anonymous delegate store results that the test reads
			// afterwards.
			final byte[][] data = new byte[1][];
			final String[] failure = new String[1];
			final String[] name = new String[1];
			new SaildocsDownloader().downloadRequest(request, new WeatherDownloader.WeatherDownloaderDelegate() {
				public void downloaderDidFinishDownloadingData(WeatherDownloader downloader, byte[] bytes) {
					data[0] = bytes;
					name[0] = downloader.getFileName() + " " + downloader.getContentType();
				}
				public void downloaderDidFailWithMessage(String message) { failure[0] = message; }
				public void downloaderDidUpdateProgress(float progress, String message, String suffix) { }
			});
			// Polls up to 400 times at 25 ms, about 10 s, idling the main looper each time so
			// callbacks posted to it run.
			for (int i = 0; i < 400 && data[0] == null && failure[0] == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNull(failure[0]);
			// The name is saildocs_ plus 12 digits, and the content type is bzip2.
			assertTrue(name[0], name[0].matches("saildocs_\\d{12}\\.grb application/x-bzip2"));
			File file = File.createTempFile("saildocs", ".grb");
			Files.write(file.toPath(), data[0]);
			GribFile grib = new GribFile(file.getPath());
			assertEquals(12, grib.getMessageCount()); // hours 0, 12, 24 x UGRD, VGRD, PRMSL, PRATE
			TreeSet<String> types = new TreeSet<String>();
			TreeSet<Long> hours = new TreeSet<Long>();
			for (int i = 1; i <= grib.getMessageCount(); i++) {
				GribRecord record = grib.getRecord(i);
				types.add(record.getProductDefinition().getType());
				// Forecast hour = (forecast time - base time) / 3600000 ms.
				hours.add((record.getProductDefinition().getForecastTime().getTimeInMillis() - record.getProductDefinition().getBaseTime().getTimeInMillis()) / 3600000);
			}
			assertEquals("[PRATE, PRMSL, UGRD, VGRD]", types.toString());
			assertEquals("[0, 12, 24]", hours.toString());
			GribRecord first = grib.getRecord(1);
			assertEquals("45.0 35.0 -10.0 5.0 16x11", first.getGrid().getLat1() + " " + first.getGrid().getLat2() + " "
					+ first.getGrid().getLon1() + " " + first.getGrid().getLon2() + " " + first.getGrid().getNx() + "x" + first.getGrid().getNy());
			file.delete();
		} finally {
			standIn.stop();
		}
	}
}
