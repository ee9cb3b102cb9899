/*
 * Stand-in for the app's GRIB reader library (p3): raised for a file that holds no GRIB message.
 */
package p3;

public class NoValidGribException extends Exception {
	public NoValidGribException(String message) {
		super(message);
	}
}
