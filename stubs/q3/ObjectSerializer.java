/*
 * Stand-in for the app's string (de)serializer library (q3.ObjectSerializer): turns a Serializable
 * into a Base64 string for SharedPreferences and back.
 */
package q3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public class ObjectSerializer {

	public static String writeObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static Object readObject(String string) throws IOException {
		if (string == null || string.isEmpty()) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(string);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
