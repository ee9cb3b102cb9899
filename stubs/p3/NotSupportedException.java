/*
 * Stand-in for the app's GRIB reader library (p3): raised for a GRIB edition the reader can't read.
 */
package p3;

public class NotSupportedException extends Exception {
	public NotSupportedException(String message) {
		super(message);
	}
}
