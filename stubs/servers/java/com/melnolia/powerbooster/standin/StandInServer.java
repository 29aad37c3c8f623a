/*
 * Stand-in for the app's two remote servers, the promoted-apps server and the weather server.
 * It is not either of them: one small HTTP server on loopback (127.0.0.1) that answers from the
 * data files in stubs/servers/ (apps.json, weather.json, icons/), read afresh on each request. The
 * folder is taken relative to the working directory (the project root), or from the system
 * property "standin.data".
 *
 *   POST /apps                     form body group_id=...  -> {"status_code","msg","app_data":[...]}
 *   GET  /icons/<name>.png[=size]  an app icon
 *   GET  /weather?lat=..&lon=..    nearest place -> {"name","weather":[{"icon","main","description"}],"main":{"temp"}}
 *   GET  /weather/icon/<code>.png  a weather icon
 */
package com.melnolia.powerbooster.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StandInServer implements HttpHandler {
    public static final int DEFAULT_PORT = 18765;
    private static final String[] APP_FIELDS = {"app_id", "app_name", "app_package_name", "app_group_id", "app_is_active", "app_order", "app_created"};

    private final HttpServer mServer;
    private final File mDataDir;

    private StandInServer(HttpServer server, File dataDir) {
        mServer = server;
        mDataDir = dataDir;
    }

    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String data = System.getProperty("standin.data");
        StandInServer instance = new StandInServer(server, new File(data != null ? data : "stubs/servers"));
        server.createContext("/", instance);
        server.start();
        return instance;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StandInServer listening on http://127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT) + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/apps") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                sendJson(exchange, 200, apps(parseForm(body).get("group_id")));
            } else if (path.startsWith("/icons/")) {
                // The adapter asks for "<name>.png=200"; the size suffix is ignored.
                sendIcon(exchange, path.substring("/icons/".length()).split("=")[0]);
            } else if (path.startsWith("/weather/icon/")) {
                sendIcon(exchange, path.substring("/weather/icon/".length()));
            } else if (path.equals("/weather")) {
                JSONObject weather = weather(query.get("lat"), query.get("lon"));
                sendJson(exchange, weather.has("cod") ? 400 : 200, weather);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The apps of the data file in the given group, in the file's order.
     */
    private JSONObject apps(String groupId) throws Exception {
        JSONObject answer = new JSONObject();
        if (groupId == null || groupId.isEmpty()) {
            return answer.put("status_code", "0").put("msg", "group_id is required");
        }
        String iconBase = "//localhost:" + mServer.getAddress().getPort() + "/icons/";
        JSONArray all = new JSONArray(readText("apps.json"));
        JSONArray appData = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject app = all.getJSONObject(i);
            if (groupId.equals(app.getString("app_group_id"))) {
                JSONObject item = new JSONObject();
                for (String field : APP_FIELDS) {
                    item.put(field, app.optString(field));
                }
                item.put("app_icon", iconBase + app.getString("icon"));
                item.put("app_icon_s3", "http:" + iconBase + app.getString("icon"));
                appData.put(item);
            }
        }
        return answer.put("status_code", "1").put("msg", appData.length() + " apps in group " + groupId).put("app_data", appData);
    }

    /**
     * The weather of the place in the data file nearest to lat/lon (great-circle distance).
     */
    private JSONObject weather(String latText, String lonText) throws Exception {
        double lat, lon;
        try {
            lat = Double.parseDouble(latText);
            lon = Double.parseDouble(lonText);
        } catch (RuntimeException e) {
            return new JSONObject().put("cod", "400").put("message", "lat and lon are required numbers");
        }
        JSONArray places = new JSONArray(readText("weather.json"));
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double dLat = Math.toRadians(place.getDouble("lat") - lat);
            double dLon = Math.toRadians(place.getDouble("lon") - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.getDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < best) {
                best = a;
                nearest = place;
            }
        }
        JSONObject condition = new JSONObject().put("icon", nearest.getString("icon"))
                .put("main", nearest.getString("main")).put("description", nearest.getString("description"));
        return new JSONObject().put("name", nearest.getString("name"))
                .put("weather", new JSONArray().put(condition))
                .put("main", new JSONObject().put("temp", nearest.getDouble("temp")));
    }

    private void sendIcon(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDataDir, "icons"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
