/*
 * Stand-in for the app's GRIB reader library (p3): a GRIB file as a list of messages, read with
 * edu.ucar:grib (GRIB edition 1 only).
 */
package p3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ucar.nc2.grib.grib1.Grib1RecordScanner;
import ucar.nc2.grib.grib2.Grib2RecordScanner;
import ucar.unidata.io.InMemoryRandomAccessFile;
import ucar.unidata.io.RandomAccessFile;

public class GribFile {

	private final GribRecord[] records;

	public GribFile(String path) throws IOException, NotSupportedException, NoValidGribException {
		this(path, false);
	}

	/**
	 * @param firstMessageOnly read only the first message (enough for the file's summary)
	 */
	public GribFile(String path, boolean firstMessageOnly) throws IOException, NotSupportedException, NoValidGribException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					throw new IOException("Unexpected end of " + path);
				}
				read += n;
			}
		}
		// The whole file stays in memory, so records read their data later without an open file
		RandomAccessFile raf = new InMemoryRandomAccessFile(path, bytes);
		if (!Grib1RecordScanner.isValidFile(raf)) {
			if (Grib2RecordScanner.isValidFile(raf)) {
				throw new NotSupportedException("GRIB edition 2 is not supported: " + path);
			}
			throw new NoValidGribException("No GRIB message in " + path);
		}
		ArrayList<GribRecord> list = new ArrayList<GribRecord>();
		Grib1RecordScanner scanner = new Grib1RecordScanner(raf);
		while (scanner.hasNext() && !(firstMessageOnly && list.size() == 1)) {
			list.add(new GribRecord(scanner.next(), raf));
		}
		if (list.isEmpty()) {
			throw new NoValidGribException("No GRIB message in " + path);
		}
		records = list.toArray(new GribRecord[list.size()]);
	}

	public int getMessageCount() {
		return records.length;
	}

	public GribMessage[] getMessages() {
		return records;
	}

	/**
	 * @param index 1 for the first record
	 */
	public GribRecord getRecord(int index) {
		return records[index - 1];
	}
}
