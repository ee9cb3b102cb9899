/*
 * Stand-in for the two weather services the app downloads from, which can't be reached here: the GRIB
 * server (GribServerDownloader, model WW3MED) and Saildocs (SaildocsDownloader). A small HTTP server on
 * 127.0.0.1 that reads each request (area, resolution, forecast hours, parameters; the GRIB server's
 * signature checked), computes a GRIB1 file for exactly that grid, those hours and parameters
 * (Grib1Writer), and answers it bzip2-compressed with the file name in Content-Disposition.
 * An area outside the model answers 404. Run: java weatherservice.WeatherServiceStandIn [port]
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.tools.bzip2.CBZip2OutputStream;

/**
 * Every value in the files this server returns comes from the formula in Grib1Writer.Field.value,
 * a sine of latitude and hour times a cosine of longitude and hour around a fixed base, unlike
 * Saildocs, which returns forecast model output.
 */
public class WeatherServiceStandIn {
	/** The agent key the app signs GRIB server requests with. */
	private static final String AGENT_KEY = "PocketGrib/YOUR_AGENT_KEY";

	private static final Map<String, Grib1Writer.Field[]> FIELDS = new HashMap<String, Grib1Writer.Field[]>();
	static {
		// The base, amplitude and phase here set each made-up field; e.g. WIND's second field
		// (parameter 34, amplitude 9, phase 90) at latitude 0, longitude 0, hour 0 gives 9 · sin
		// 90° · cos 0° = 9, stored as 900 with decimal scale 2.
		FIELDS.put("WIND", new Grib1Writer.Field[] { new Grib1Writer.Field(33, 105, 10, 2, 0, 12, 0), new Grib1Writer.Field(34, 105, 10, 2, 0, 9, 90) });
		FIELDS.put("PRMSL", new Grib1Writer.Field[] { new Grib1Writer.Field(2, 102, 0, 0, 101300, 1500, 30) });
		FIELDS.put("RAIN", new Grib1Writer.Field[] { new Grib1Writer.Field(59, 1, 0, 7, 0.0005, 0.0005, 60) });
		FIELDS.put("AIRTMP", new Grib1Writer.Field[] { new Grib1Writer.Field(11, 105, 2, 2, 288, 12, 120) });
		FIELDS.put("RH", new Grib1Writer.Field[] { new Grib1Writer.Field(52, 105, 2, 1, 60, 35, 150) });
		FIELDS.put("CAPE", new Grib1Writer.Field[] { new Grib1Writer.Field(157, 1, 0, 0, 800, 700, 180) });
		FIELDS.put("CLOUDS", new Grib1Writer.Field[] { new Grib1Writer.Field(71, 200, 0, 1, 50, 45, 210) });
		FIELDS.put("HGT", new Grib1Writer.Field[] { new Grib1Writer.Field(7, 100, 500, 0, 5600, 200, 240) });
		FIELDS.put("HTSGW", new Grib1Writer.Field[] { new Grib1Writer.Field(100, 1, 0, 2, 2, 1.5, 270) });
		FIELDS.put("WVDIR", new Grib1Writer.Field[] { new Grib1Writer.Field(101, 1, 0, 1, 180, 179, 300) });
		FIELDS.put("WVPER", new Grib1Writer.Field[] { new Grib1Writer.Field(103, 1, 0, 2, 8, 3, 330) });
		FIELDS.put("CURRENT", new Grib1Writer.Field[] { new Grib1Writer.Field(49, 160, 0, 2, 0, 1, 0), new Grib1Writer.Field(50, 160, 0, 2, 0, 1, 90) });
	}

	/** Model name -> centre, generating process, area (top, bottom, left, right). */
	private static final Map<String, double[]> MODELS = new HashMap<String, double[]>();
	static {
		MODELS.put("GFS", new double[] { 7, 81, 90, -90, -180, 180 });
		MODELS.put("COAMPS", new double[] { 58, 22, 90, -90, -180, 180 });
		MODELS.put("NOGAPS", new double[] { 58, 58, 90, -90, -180, 180 });
		MODELS.put("WW3", new double[] { 7, 88, 90, -90, -180, 180 });
		MODELS.put("RTOFS", new double[] { 7, 45, 90, -90, -180, 180 });
		MODELS.put("WW3MED", new double[] { 7, 88, 66, 29, -15, 45 });
	}

	private final HttpServer server;

	public WeatherServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gribserver", exchange -> answer(exchange, true));
		server.createContext("/saildocs", exchange -> answer(exchange, false));
		server.start();
	}

	/** The GRIB server address for the app's "gribServerUrl" setting. */
	public String gribServerUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gribserver?";
	}

	/** The Saildocs address for the app's "saildocsUrl" setting. */
	public String saildocsUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/saildocs?send=";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WeatherServiceStandIn standIn = new WeatherServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("GRIB server stand-in: " + standIn.gribServerUrl());
		System.out.println("Saildocs stand-in: " + standIn.saildocsUrl());
	}

	private void answer(HttpExchange exchange, boolean gribServer) throws IOException {
		try {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = gribServer ? gribServer(query) : saildocs(query);
			if (body.length == 0) {
				send(exchange, 404, "No data for this model and area".getBytes(StandardCharsets.UTF_8));
				return;
			}
			ByteArrayOutputStream bz = new ByteArrayOutputStream();
			bz.write('B');
			bz.write('Z');
			CBZip2OutputStream out = new CBZip2OutputStream(bz);
			out.write(body);
			out.close();
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			exchange.getResponseHeaders().set("Content-Type", "application/x-bzip2");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + (gribServer ? "WW3MED" : "saildocs") + "_" + f.format(new java.util.Date()) + ".grb.bz2");
			send(exchange, 200, bz.toByteArray());
		} catch (SecurityException e) {
			send(exchange, 403, "Bad signature".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 400, ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** model=WW3MED&lat2=..&lat1=..&lon1=..&lon2=..&latRes=..&lonRes=..&periods=0,6,..&params=HTSGW,..&5=signature */
	private static byte[] gribServer(String query) throws IOException {
		int at = query == null ? -1 : query.lastIndexOf("&5=");
		if (at < 0 || !signature(query.substring(0, at)).equals(query.substring(at + 3))) {
			throw new SecurityException();
		}
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query.substring(0, at).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		List<Integer> hours = new ArrayList<Integer>();
		for (String h : q.get("periods").split(",")) {
			hours.add(Integer.parseInt(h));
		}
		return grib(q.get("model"), Double.parseDouble(q.get("lat2")), Double.parseDouble(q.get("lat1")), Double.parseDouble(q.get("lon1")),
				Double.parseDouble(q.get("lon2")), Double.parseDouble(q.get("latRes")), hours, q.get("params").split(","));
	}

	private static String signature(String query) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((query + " " + AGENT_KEY).getBytes(StandardCharsets.UTF_8));
			return String.format("%02x%02x%02x%02x%02x", d[0], d[1], d[2], d[3], d[4]);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saildocs' request form: send=MODEL:lat,lat,lon,lon|dlat,dlon|hours|PARAM,PARAM (hours like 0,6..48). */
	private static byte[] saildocs(String query) throws IOException {
		if (query == null || !query.startsWith("send=")) {
			throw new IllegalArgumentException("No send request");
		}
		String request = URLDecoder.decode(query.substring(5), "UTF-8");
		String[] parts = request.substring(request.indexOf(':') + 1).split("\\|");
		String[] area = parts[0].split(",");
		double lat1 = coordinate(area[0]), lat2 = coordinate(area[1]);
		List<Integer> hours = new ArrayList<Integer>();
		for (String h : parts[2].split(",")) {
			if (h.contains("..")) {
				int start = Integer.parseInt(h.substring(0, h.indexOf(".."))), end = Integer.parseInt(h.substring(h.indexOf("..") + 2));
				int step = start - hours.get(hours.size() - 1);
				if (step <= 0) {
					throw new IllegalArgumentException("Bad hours " + h);
				}
				for (int hour = start; hour <= end; hour += step) {
					hours.add(hour);
				}
			} else {
				hours.add(Integer.parseInt(h));
			}
		}
		return grib(request.substring(0, request.indexOf(':')), Math.max(lat1, lat2), Math.min(lat1, lat2), coordinate(area[2]), coordinate(area[3]),
				Double.parseDouble(parts[1].split(",")[0]), hours, parts[3].split(","));
	}

	/** "35.5N" -> 35.5, "10W" -> -10. */
	private static double coordinate(String c) {
		char h = Character.toUpperCase(c.charAt(c.length() - 1));
		double v = Double.parseDouble(c.substring(0, c.length() - 1));
		return h == 'S' || h == 'W' ? -v : v;
	}

	/** The GRIB1 file, or no bytes when the model is unknown or the area is not inside the model's. */
	private static byte[] grib(String modelName, double top, double bottom, double left, double right, double resolution, List<Integer> hours, String[] params) {
		double[] model = MODELS.get(modelName);
		boolean global = model != null && model[5] - model[4] >= 360;
		if (model == null || top > model[2] || bottom < model[3] || !global && (right < left || left < model[4] || right > model[5])) {
			return new byte[0];
		}
		if (!(resolution > 0) || top < bottom || hours.isEmpty()) {
			throw new IllegalArgumentException("Bad grid or hours");
		}
		Calendar run = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		run.set(Calendar.HOUR_OF_DAY, run.get(Calendar.HOUR_OF_DAY) / 6 * 6);
		run.set(Calendar.MINUTE, 0);
		run.set(Calendar.SECOND, 0);
		run.set(Calendar.MILLISECOND, 0);
		Grib1Writer writer = new Grib1Writer((int) model[0], (int) model[1], run, top, bottom, left, right, resolution);
		for (int hour : hours) {
			for (String param : params) {
				Grib1Writer.Field[] fields = FIELDS.get(param);
				if (fields == null) {
					throw new IllegalArgumentException("Unknown parameter " + param);
				}
				for (Grib1Writer.Field field : fields) {
					writer.add(field, hour);
				}
			}
		}
		return writer.toByteArray();
	}
}
