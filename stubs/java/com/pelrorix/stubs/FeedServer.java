package com.pelrorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the outside services of the programs, which can't be reached from here: the places
 * feed (GET .../positions/LAT,LON/places.xml?per_page=N), the users feed
 * (GET .../cmtrackerfeed.php?key=K&cmd=users) and the image URLs they name (GET .../NAME.png).
 * It answers from its own data files in stubs/data: the per_page places nearest the asked
 * position, and the users of the asked key, each a step further along its track at every poll.
 * The app's URLs stay as written: start() makes this server the JVM's HTTP proxy.
 */
public class FeedServer {

	private static final Pattern PLACES = Pattern.compile("/positions/([-0-9.]+),([-0-9.]+)/places\\.xml$");

	private final HttpServer mServer;
	private final List<String[]> mPlaces = read("places.txt");
	private final List<String[]> mUsers = read("users.txt");
	private final Map<String, Integer> mPolls = new HashMap<String, Integer>();

	private FeedServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Starts a server and points the JVM's HTTP proxy at it.
	 */
	public static FeedServer start() throws IOException {
		FeedServer server = new FeedServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(data(name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty() && !line.startsWith("#"))
					rows.add(line.split(";", -1));
			}
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
		return rows;
	}

	private static InputStream data(String name) {
		return FeedServer.class.getResourceAsStream("/stubs/" + name);
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return query;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		Map<String, String> query = query(uri);
		Matcher places = PLACES.matcher(path);
		byte[] body = null;
		String type = "text/xml; charset=utf-8";
		if (places.find()) {
			String perPage = query.get("per_page");
			body = places(Float.parseFloat(places.group(1)), Float.parseFloat(places.group(2)),
					perPage == null ? 10 : Integer.parseInt(perPage)).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/cmtrackerfeed.php") && "users".equals(query.get("cmd"))) {
			body = users(query.get("key")).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith(".png")) {
			InputStream image = data(path.substring(path.lastIndexOf('/') + 1));
			if (image != null) {
				body = image.readAllBytes();
				type = "image/png";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/**
	 * Rows: id;title;latitude;longitude;rating;category;link
	 */
	private String places(float latitude, float longitude, int perPage) {
		double cos = Math.cos(Math.toRadians(latitude));
		List<String[]> nearest = new ArrayList<String[]>(mPlaces);
		nearest.sort(Comparator.comparingDouble(row -> {
			double dLat = Float.parseFloat(row[2]) - latitude;
			double dLon = (Float.parseFloat(row[3]) - longitude) * cos;
			return dLat * dLat + dLon * dLon;
		}));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<places>\n");
		for (String[] row : nearest.subList(0, Math.min(perPage, nearest.size()))) {
			xml.append("<place><id>http://places.stand-in/v1/places/").append(row[0]).append("</id>")
					.append("<title>").append(row[1]).append("</title>")
					.append("<point>").append(row[2]).append(',').append(row[3]).append("</point>")
					.append("<average_rating>").append(row[4]).append("</average_rating>")
					.append("<category><title>").append(row[5]).append("</title></category>")
					.append("<address><street>").append(row[1]).append(" street</street></address>");
			if (!row[6].isEmpty())
				xml.append("<link rel=\"alternate\" href=\"").append(row[6]).append("\"/>");
			xml.append("</place>\n");
		}
		return xml.append("</places>\n").toString();
	}

	/**
	 * Rows: key;name;title;tel;icon;track, the track as latitude,longitude steps parted by |
	 */
	private synchronized String users(String key) {
		int poll = mPolls.merge(String.valueOf(key), 1, Integer::sum) - 1;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<users>\n");
		for (String[] row : mUsers) {
			if (!row[0].equals(key))
				continue;
			String[] track = row[5].split("\\|");
			String[] position = track[poll % track.length].split(",");
			xml.append("<user><name>").append(row[1]).append("</name>")
					.append("<mapiconusername>").append(row[2]).append("</mapiconusername>");
			if (!row[3].isEmpty())
				xml.append("<tel>").append(row[3]).append("</tel>");
			if (!row[4].isEmpty())
				xml.append("<mapiconurl>http://icons.stand-in/").append(row[4]).append("</mapiconurl>");
			xml.append("<position><latitude>").append(position[0]).append("</latitude>")
					.append("<longitude>").append(position[1]).append("</longitude>")
					.append("<positiontime>").append(java.time.Instant.now()).append("</positiontime></position></user>\n");
		}
		return xml.append("</users>\n").toString();
	}
}
