/*
 * Stand-in for the app's cloud functions (a server that cannot be had here): a small HTTP server
 * on 127.0.0.1 working on the in-process database.
 * - POST /replacePendingUserID {oldID, newID}: moves users/<old> to users/<new> and puts the new id
 *   wherever the crews, bills, to-dos and pins hold the old one.
 * - POST /photoNotificationService {whoID, whoName, crewID, crewName, howMany}: hands a
 *   notification for each push token of the crew's other members to the push stand-in.
 * Each answers 200 when done, 400 for a request it cannot read and 404 for an unknown user or crew.
 */
package cloudfunctions;

import com.google.firebase.database.Repo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class CloudFunctionsServer {
    private static HttpServer server;

    private CloudFunctionsServer() {
    }

    /** Starts the server once, on a free port; returns its address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/replacePendingUserID", new Function() {
                @Override
                int run(JSONObject request) throws JSONException {
                    return replacePendingUserID(request.getString("oldID"), request.getString("newID"));
                }
            });
            server.createContext("/photoNotificationService", new Function() {
                @Override
                int run(JSONObject request) throws JSONException {
                    return notifyPhotos(request.getString("whoID"), request.getString("whoName"),
                            request.getString("crewID"), request.getString("crewName"), request.getInt("howMany"));
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private abstract static class Function implements HttpHandler {
        abstract int run(JSONObject request) throws JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status;
            try {
                status = "POST".equals(exchange.getRequestMethod()) ? run(new JSONObject(body(exchange.getRequestBody()))) : 405;
            } catch (JSONException e) {
                status = 400;
            }
            byte[] answer = String.valueOf(status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    private static String body(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<?, ?> node(String path) {
        Object value = Repo.read(path);
        return value instanceof Map ? (Map<?, ?>) value : new HashMap<>();
    }

    static int replacePendingUserID(String oldId, String newId) {
        Map<?, ?> user = node("users/" + oldId);
        if (user.isEmpty()) return 404;
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<?, ?> e : user.entrySet()) updates.put("users/" + newId + "/" + e.getKey(), e.getValue());
        updates.put("users/" + oldId, null);
        for (Map.Entry<?, ?> crew : node("crews").entrySet()) {
            Map<?, ?> c = (Map<?, ?>) crew.getValue();
            String at = "crews/" + crew.getKey();
            moveKey(updates, at + "/crew", c.get("crew"), oldId, newId);
            if (oldId.equals(c.get("creator"))) updates.put(at + "/creator", newId);
        }
        for (Map.Entry<?, ?> bill : node("bills").entrySet()) {
            Map<?, ?> b = (Map<?, ?>) bill.getValue();
            String at = "bills/" + bill.getKey();
            moveKey(updates, at + "/forWho", b.get("forWho"), oldId, newId);
            if (oldId.equals(b.get("whoPaid"))) updates.put(at + "/whoPaid", newId);
        }
        for (String list : new String[]{"todo", "pins"}) {
            for (Map.Entry<?, ?> item : node(list).entrySet()) {
                if (oldId.equals(((Map<?, ?>) item.getValue()).get("creator"))) updates.put(list + "/" + item.getKey() + "/creator", newId);
            }
        }
        Repo.write(updates);
        return 200;
    }

    private static void moveKey(Map<String, Object> updates, String at, Object members, String oldId, String newId) {
        if (members instanceof Map && ((Map<?, ?>) members).containsKey(oldId)) {
            updates.put(at + "/" + newId, ((Map<?, ?>) members).get(oldId));
            updates.put(at + "/" + oldId, null);
        }
    }

    static int notifyPhotos(String whoId, String whoName, String crewId, String crewName, int howMany) {
        Map<?, ?> members = node("crews/" + crewId + "/crew");
        if (members.isEmpty()) return 404;
        for (Object member : members.keySet()) {
            if (member.equals(whoId)) continue;
            for (Object token : node("users/" + member + "/notifications/notificationTokens").keySet()) {
                PushService.send((String) token, crewName, whoName + " added " + howMany + " photos");
            }
        }
        return 200;
    }
}
