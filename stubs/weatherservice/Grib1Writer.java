/*
 * Stand-in part (see WeatherServiceStandIn): writes GRIB edition 1 messages, which no served package
 * writes. Regular lat/lon grid, first point at the north-west corner scanning east then south, simple
 * packing at 16 bits per value; field values are computed from position and forecast hour.
 */
package weatherservice;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

final class Grib1Writer {
	/** One GRIB field: parameter of NCEP table 2, level type, level, decimal scale, and base/amplitude/phase of its values. */
	static final class Field {
		final int parameter, levelType, level, decimalScale;
		final double base, amplitude, phase;

		Field(int parameter, int levelType, int level, int decimalScale, double base, double amplitude, double phase) {
			this.parameter = parameter;
			this.levelType = levelType;
			this.level = level;
			this.decimalScale = decimalScale;
			this.base = base;
			this.amplitude = amplitude;
			this.phase = phase;
		}

		double value(double lat, double lon, int hour) {
			return base + amplitude * Math.sin(Math.toRadians(2 * lat + 5 * hour + phase)) * Math.cos(Math.toRadians(3 * lon - 2 * hour));
		}
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final int centre, process;
	private final Calendar reference;
	private final double top, left, resolution;
	private final int ni, nj;

	/** Grid from top/left to bottom/right (east, across 180 if right < left) at the given resolution in degrees. */
	Grib1Writer(int centre, int process, Calendar reference, double top, double bottom, double left, double right, double resolution) {
		this.centre = centre;
		this.process = process;
		this.reference = reference;
		this.top = top;
		this.left = left;
		this.resolution = resolution;
		double lonSpan = right < left ? right + 360 - left : right - left;
		this.ni = (int) Math.floor(lonSpan / resolution + 1e-6) + 1;
		this.nj = (int) Math.floor((top - bottom) / resolution + 1e-6) + 1;
	}

	void add(Field field, int hour) {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		// Section 1, product definition
		int[] pds = new int[28];
		put(pds, 0, 3, 28);
		pds[3] = 2; // NCEP parameter table version 2
		pds[4] = centre;
		pds[5] = process;
		pds[6] = 255;
		pds[7] = 0x80; // grid description included, no bit map
		pds[8] = field.parameter;
		pds[9] = field.levelType;
		put(pds, 10, 2, field.level);
		int year = reference.get(Calendar.YEAR);
		pds[12] = (year - 1) % 100 + 1;
		pds[13] = reference.get(Calendar.MONTH) + 1;
		pds[14] = reference.get(Calendar.DAY_OF_MONTH);
		pds[15] = reference.get(Calendar.HOUR_OF_DAY);
		pds[17] = 1; // hours
		if (hour > 255) {
			put(pds, 18, 2, hour);
			pds[20] = 10; // P1 in two octets
		} else {
			pds[18] = hour;
		}
		pds[24] = (year - 1) / 100 + 1;
		putSigned(pds, 26, 2, field.decimalScale);
		write(m, pds);

		// Section 2, lat/lon grid
		int[] gds = new int[32];
		put(gds, 0, 3, 32);
		gds[4] = 255;
		put(gds, 6, 2, ni);
		put(gds, 8, 2, nj);
		putSigned(gds, 10, 3, millis(top));
		putSigned(gds, 13, 3, millis(left));
		gds[16] = 0x80; // increments given
		putSigned(gds, 17, 3, millis(top - (nj - 1) * resolution));
		double lastLon = left + (ni - 1) * resolution;
		putSigned(gds, 20, 3, millis(lastLon > 180 ? lastLon - 360 : lastLon));
		put(gds, 23, 2, millis(resolution));
		put(gds, 25, 2, millis(resolution));
		write(m, gds);

		// Section 4, simple packing: Y * 10^D = R + X * 2^E
		double[] scaled = new double[ni * nj];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int j = 0; j < nj; j++) {
			for (int i = 0; i < ni; i++) {
				double v = field.value(top - j * resolution, left + i * resolution, hour) * Math.pow(10, field.decimalScale);
				scaled[j * ni + i] = v;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		int ibmReference = ibm(min);
		double referenceValue = fromIbm(ibmReference);
		int e = 0;
		while ((max - referenceValue) / Math.pow(2, e) > 65535) {
			e++;
		}
		int length = 11 + 2 * scaled.length + 1; // one octet of padding keeps the length even
		int[] bds = new int[length];
		put(bds, 0, 3, length);
		bds[3] = 8; // grid point data, simple packing, float values, 8 unused bits at the end
		putSigned(bds, 4, 2, e);
		put(bds, 6, 4, ibmReference);
		bds[10] = 16;
		for (int k = 0; k < scaled.length; k++) {
			long x = Math.round((scaled[k] - referenceValue) / Math.pow(2, e));
			put(bds, 11 + 2 * k, 2, (int) Math.max(0, Math.min(65535, x)));
		}
		write(m, bds);

		byte[] body = m.toByteArray();
		int total = 8 + body.length + 4;
		out.write('G'); out.write('R'); out.write('I'); out.write('B');
		out.write(total >> 16); out.write(total >> 8); out.write(total); out.write(1);
		out.write(body, 0, body.length);
		out.write('7'); out.write('7'); out.write('7'); out.write('7');
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}

	private static int millis(double degrees) {
		return (int) Math.round(degrees * 1000);
	}

	private static void put(int[] a, int at, int octets, int value) {
		for (int k = 0; k < octets; k++) {
			a[at + k] = (value >>> (8 * (octets - 1 - k))) & 0xff;
		}
	}

	/** GRIB1 signed numbers: sign in the top bit, magnitude in the rest. */
	private static void putSigned(int[] a, int at, int octets, int value) {
		put(a, at, octets, Math.abs(value));
		if (value < 0) {
			a[at] |= 0x80;
		}
	}

	private static void write(ByteArrayOutputStream m, int[] octets) {
		for (int b : octets) {
			m.write(b);
		}
	}

	/** IBM single precision: sign, 7-bit base-16 exponent biased by 64, 24-bit fraction; rounds towards minus infinity. */
	private static int ibm(double v) {
		if (v == 0) {
			return 0;
		}
		int sign = v < 0 ? 0x80000000 : 0;
		double a = Math.abs(v);
		int exponent = 64;
		while (a >= 1) {
			a /= 16;
			exponent++;
		}
		while (a < 1.0 / 16) {
			a *= 16;
			exponent--;
		}
		long fraction = (long) (v < 0 ? Math.ceil(a * 0x1000000) : Math.floor(a * 0x1000000));
		if (fraction == 0x1000000) {
			fraction >>= 4;
			exponent++;
		}
		return sign | (exponent << 24) | (int) fraction;
	}

	private static double fromIbm(int bits) {
		double fraction = (bits & 0xffffff) / (double) 0x1000000;
		double v = fraction * Math.pow(16, ((bits >>> 24) & 0x7f) - 64);
		return bits < 0 ? -v : v;
	}
}
