package com.jaldetor.pocketgrib.grib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The console check's command, not a test (the default test run leaves it out):
 *   mvn -B test -Dtest=GribReaderCheck -Dgrib=path/to/file.grb
 * runs GribReaderJGrib.main on that file under Robolectric, the Android host its Log calls need.
 */
@RunWith(RobolectricTestRunner.class)
public class GribReaderCheck {
	@Test
	public void check() {
		GribReaderJGrib.main(new String[] { System.getProperty("grib") });
	}
}
