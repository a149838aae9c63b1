/*
 * Stand-in for the Google Places web service (a server that cannot be had here): a small HTTP
 * server on 127.0.0.1 that answers the nearby search from the data file places.json beside it,
 * keeping the places of the asked type within the radius of the location, and serves their icons.
 */
package googleplaces;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PlacesServer {
    private static HttpServer server;

    private PlacesServer() {
    }

    /** Starts the server once, on a free port; returns its address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/maps/api/place/nearbysearch/json", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        // Every answer comes from places.json alone: the key, keyword, rankby and
                        // pagetoken parameters are never read, whereas Google checks the key and
                        // honours the others.
                        answer(exchange, 200, "application/json", nearby(query(exchange), address()).toString().getBytes(StandardCharsets.UTF_8));
                    } catch (JSONException | RuntimeException e) {
                        // A missing or unparsable location or radius lands here with HTTP 400,
                        // where Google answers a bad request with HTTP 200 and INVALID_REQUEST in
                        // the body.
                        answer(exchange, 400, "application/json", "{\"status\":\"INVALID_REQUEST\",\"results\":[]}".getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
            server.createContext("/icons/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String name = exchange.getRequestURI().getPath().substring("/icons/".length());
                    byte[] icon = name.matches("[a-z_]+\\.png") ? read("icons/" + name) : null;
                    if (icon == null) answer(exchange, 404, "text/plain", new byte[0]);
                    else answer(exchange, 200, "image/png", icon);
                }
            });
            server.start();
        }
        return address();
    }

    private static String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static JSONObject nearby(Map<String, String> query, String base) throws JSONException, IOException {
        String[] location = query.get("location").split(",");
        double lat = Double.parseDouble(location[0]), lng = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(query.get("radius"));
        // Without a type parameter this is null, so the filter below looks for "null" and keeps no
        // place, where Google then returns places of any type.
        String type = query.get("type");
        JSONArray places = new JSONArray(new String(read("places.json"), StandardCharsets.UTF_8));
        JSONArray results = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (!p.getJSONArray("types").toString().contains("\"" + type + "\"")) continue;
            if (distance(lat, lng, p.getDouble("lat"), p.getDouble("lng")) > radius) continue;
            results.put(new JSONObject()
                    .put("place_id", p.getString("place_id"))
                    .put("name", p.getString("name"))
                    .put("vicinity", p.getString("vicinity"))
                    .put("types", p.getJSONArray("types"))
                    .put("icon", base + "/icons/" + type + ".png")
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
        }
        // All matching places come back in one answer with no next_page_token, where Google
        // returns at most twenty per page.
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /** Metres between two points, on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = PlacesServer.class.getResourceAsStream(resource)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
