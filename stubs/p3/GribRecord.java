/*
 * Stand-in for the app's GRIB reader library (p3): a GRIB1 message with its data, decoded by
 * edu.ucar:grib.
 */
package p3;

import java.io.IOException;

import ucar.nc2.grib.grib1.Grib1Record;
import ucar.unidata.io.RandomAccessFile;

public class GribRecord extends GribMessage {

	private final RandomAccessFile raf;
	private float[] data;

	GribRecord(Grib1Record record, RandomAccessFile raf) {
		super(record);
		this.raf = raf;
	}

	/**
	 * Decodes the values; missing points become NaN.
	 */
	public void load() throws IOException {
		data = record.readData(raf);
	}

	/**
	 * The values in the file's scan order, after load().
	 */
	public float[] getData() {
		return data;
	}

	public ProductDefinition getProductDefinition() {
		return new ProductDefinition(record);
	}
}
