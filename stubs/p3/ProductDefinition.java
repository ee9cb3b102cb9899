/*
 * Stand-in for the app's GRIB reader library (p3): a GRIB1 product definition (parameter and
 * times), read by edu.ucar:grib.
 */
package p3;

import java.util.Calendar;

import ucar.nc2.grib.GribUtils;
import ucar.nc2.grib.grib1.Grib1ParamTime;
import ucar.nc2.grib.grib1.Grib1Parameter;
import ucar.nc2.grib.grib1.Grib1Record;
import ucar.nc2.grib.grib1.Grib1SectionProductDefinition;
import ucar.nc2.grib.grib1.tables.Grib1Customizer;

public class ProductDefinition {

	private static Grib1Customizer ncep;

	private final Grib1SectionProductDefinition pds;
	private final Grib1Customizer customizer;
	private String type;

	ProductDefinition(Grib1Record record) {
		pds = record.getPDSsection();
		customizer = Grib1Customizer.factory(record, null);
	}

	/**
	 * The parameter's short name: NCEP's (UGRD, PRMSL, ...) for the WMO part of table 2, else the
	 * centre's own table's (ECMWF: 10U, TP, ...), else "var" and its number.
	 */
	public String getType() {
		if (type == null) {
			int number = pds.getParameterNumber();
			Grib1Parameter parameter;
			if (pds.getTableVersion() <= 3 && number < 128) {
				if (ncep == null) {
					ncep = Grib1Customizer.factory(7, 0, 2, null);
				}
				parameter = ncep.getParameter(7, 0, 2, number);
			} else {
				parameter = customizer.getParameter(pds.getCenter(), pds.getSubCenter(), pds.getTableVersion(), number);
			}
			type = parameter != null && parameter.getName() != null ? parameter.getName() : "var" + number;
		}
		return type;
	}

	public Calendar getBaseTime() {
		return GribMessage.calendar(pds.getReferenceDate().toDate());
	}

	/**
	 * The valid time, or the start of the time range of an accumulation or average.
	 */
	public Calendar getForecastTime() {
		Grib1ParamTime time = pds.getParamTime(customizer);
		return validTime(time.isInterval() ? time.getInterval()[0] : time.getForecastTime());
	}

	/**
	 * The end of the time range, or the valid time when there is no range.
	 */
	public Calendar getForecastTime2() {
		Grib1ParamTime time = pds.getParamTime(customizer);
		return validTime(time.isInterval() ? time.getInterval()[1] : time.getForecastTime());
	}

	private Calendar validTime(int value) {
		int unit = customizer.convertTimeUnit(pds.getTimeUnit());
		return GribMessage.calendar(GribUtils.getValidTime(pds.getReferenceDate(), unit, value).toDate());
	}
}
