/*
 * Stand-in for the app's GRIB reader library (p3): one GRIB1 message's sections, read with
 * edu.ucar:grib.
 */
package p3;

import java.util.Calendar;
import java.util.TimeZone;

import ucar.nc2.grib.grib1.Grib1Record;
import ucar.nc2.grib.grib1.Grib1SectionProductDefinition;

public class GribMessage {

	protected final Grib1Record record;

	GribMessage(Grib1Record record) {
		this.record = record;
	}

	public Identification getIdentification() {
		return new Identification(record.getPDSsection());
	}

	public Indicator getIndicator() {
		return new Indicator();
	}

	public GridSection getGrid() {
		return new GridSection(record.getGDSsection().getGDS());
	}

	static Calendar calendar(java.util.Date date) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		return calendar;
	}

	/** Originating centre, generating process and reference time. */
	public static class Identification {
		private final Grib1SectionProductDefinition pds;

		Identification(Grib1SectionProductDefinition pds) {
			this.pds = pds;
		}

		public Calendar getReferenceTime() {
			return calendar(pds.getReferenceDate().toDate());
		}

		public int getCentre() {
			return pds.getCenter();
		}

		public int getProcessId() {
			return pds.getGenProcess();
		}
	}

	/** The GRIB edition; this reader reads edition 1 only. */
	public static class Indicator {
		public int getVersion() {
			return 1;
		}
	}
}
