/*
 * Stand-in for the app's two remote servers, the promoted-apps server and the weather server.
 * It is not either of them: one small loopback-only HTTP server (127.0.0.1) that answers from the
 * data files in stubs/servers/ (apps.json, weather.json, icons/), read afresh on each request.
 * The folder is taken relative to the working directory (the project root), or from the system
 * property "standin.data".
 *
 *   POST /apps                  form body group_id=...  -> {"status_code","msg","app_data":[...]}
 *   GET  /icons/<name>.png[=..] the app icon PNG
 *   GET  /weather?lat=..&lon=.. nearest place -> {"name","weather":[{"icon","main","description"}],"main":{"temp"}}
 *   GET  /weather/icon/<code>.png the weather icon PNG
 *   GET  /                      "StandInServer" (lets a second start find a running one)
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
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer {
    public static final int DEFAULT_PORT = 18765;
    private static final String BANNER = "StandInServer";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private static final Map<Integer, StandInServer> sRunning = new HashMap<Integer, StandInServer>();

    private final int mPort;
    private final File mDataDir;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private StandInServer(int port, File dataDir, HttpServer server, ExecutorService executor) {
        mPort = port;
        mDataDir = dataDir;
        mServer = server;
        mExecutor = executor;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) and returns it. A server already
     * running on that port in this JVM is returned as it is; so is one started on that port by
     * another class loader or process (found by its banner), in which case stop() leaves it be.
     */
    public static synchronized StandInServer start(int port) throws IOException {
        StandInServer running = sRunning.get(port);
        if (running != null && running.mServer != null) {
            return running;
        }
        File dataDir = dataDir();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (BindException e) {
            if (port != 0 && isStandInAt(port)) {
                return new StandInServer(port, dataDir, null, null);
            }
            throw e;
        }
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        int actualPort = server.getAddress().getPort();
        final StandInServer instance = new StandInServer(actualPort, dataDir, server, executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                instance.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        sRunning.put(actualPort, instance);
        return instance;
    }

    /** Stops this server, if this instance started it. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (mServer == null) {
                return;
            }
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
            mExecutor = null;
            if (sRunning.get(mPort) == this) {
                sRunning.remove(mPort);
            }
        }
    }

    public int getPort() {
        return mPort;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        StandInServer server = start(port);
        System.out.println(BANNER + " listening on http://127.0.0.1:" + server.getPort()
                + "/ with data from " + server.mDataDir.getAbsolutePath());
    }

    private static File dataDir() {
        String override = System.getProperty("standin.data");
        if (override != null && override.trim().length() > 0) {
            return new File(override.trim());
        }
        return new File("stubs/servers");
    }

    private static boolean isStandInAt(int port) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            if (connection.getResponseCode() != 200) {
                return false;
            }
            String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            return body.startsWith(BANNER);
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path == null) {
                path = "/";
            }
            if (path.equals("/apps") || path.equals("/apps/")) {
                handleApps(exchange, method);
            } else if (path.startsWith("/icons/")) {
                handleIcon(exchange, method, path.substring("/icons/".length()));
            } else if (path.startsWith("/weather/icon/")) {
                handleWeatherIcon(exchange, method, path.substring("/weather/icon/".length()));
            } else if (path.equals("/weather") || path.equals("/weather/")) {
                handleWeather(exchange, method);
            } else if (path.equals("/")) {
                send(exchange, 200, "text/plain; charset=utf-8", (BANNER + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain; charset=utf-8", ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The response was already under way; nothing more can be said.
            }
        } finally {
            exchange.close();
        }
    }

    // ---- apps server ----

    private void handleApps(HttpExchange exchange, String method) throws Exception {
        if (!"POST".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", "POST");
            JSONObject answer = new JSONObject();
            answer.put("status_code", "0");
            answer.put("msg", "use POST with a form field group_id");
            sendJson(exchange, 405, answer.toString());
            return;
        }
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        params.putAll(parseForm(body));
        String groupId = params.get("group_id");
        if (groupId != null) {
            groupId = groupId.trim();
        }

        JSONObject answer = new JSONObject();
        if (groupId == null || groupId.length() == 0) {
            answer.put("status_code", "0");
            answer.put("msg", "group_id is required");
            sendJson(exchange, 200, answer.toString());
            return;
        }

        JSONArray all = new JSONArray(readText(new File(mDataDir, "apps.json")));
        List<JSONObject> matches = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject app = all.getJSONObject(i);
            if (groupId.equals(app.optString("app_group_id", "").trim())) {
                matches.add(app);
            }
        }
        Collections.sort(matches, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(orderOf(a), orderOf(b));
            }
        });

        String iconBase = "//localhost:" + mPort + "/icons/";
        JSONArray appData = new JSONArray();
        for (JSONObject app : matches) {
            String icon = app.optString("icon", "");
            JSONObject item = new JSONObject();
            item.put("app_id", app.optString("app_id", ""));
            item.put("app_name", app.optString("app_name", ""));
            item.put("app_package_name", app.optString("app_package_name", ""));
            item.put("app_group_id", app.optString("app_group_id", "").trim());
            item.put("app_icon", iconBase + icon);
            item.put("app_icon_s3", "http:" + iconBase + icon);
            item.put("app_is_active", app.optString("app_is_active", "1"));
            item.put("app_order", app.optString("app_order", ""));
            item.put("app_created", app.optString("app_created", ""));
            appData.put(item);
        }
        answer.put("status_code", "1");
        answer.put("msg", appData.length() == 0
                ? "no apps in group " + groupId
                : appData.length() + (appData.length() == 1 ? " app" : " apps") + " in group " + groupId);
        answer.put("app_data", appData);
        sendJson(exchange, 200, answer.toString());
    }

    private static long orderOf(JSONObject app) {
        try {
            return Long.parseLong(app.optString("app_order", "").trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private void handleIcon(HttpExchange exchange, String method, String rest) throws IOException {
        // The adapter asks for "<name>.png=200"; the size suffix is ignored.
        int eq = rest.indexOf('=');
        String name = eq >= 0 ? rest.substring(0, eq) : rest;
        if (!name.endsWith(".png") || !isSafeName(name.substring(0, name.length() - 4))) {
            sendNotFound(exchange);
            return;
        }
        sendPng(exchange, method, new File(new File(mDataDir, "icons"), name));
    }

    // ---- weather server ----

    private void handleWeather(HttpExchange exchange, String method) throws Exception {
        if (!"GET".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", "GET");
            sendJson(exchange, 405, weatherError("405", "use GET with lat and lon"));
            return;
        }
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        Double lat = parseCoordinate(params.get("lat"), 90);
        Double lon = parseCoordinate(params.get("lon"), 180);
        if (lat == null || lon == null) {
            sendJson(exchange, 400, weatherError("400",
                    "lat (-90..90) and lon (-180..180) are required numbers"));
            return;
        }

        JSONArray places = new JSONArray(readText(new File(mDataDir, "weather.json")));
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = distanceKm(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest == null) {
            sendJson(exchange, 404, weatherError("404", "no places known"));
            return;
        }

        JSONObject condition = new JSONObject();
        condition.put("icon", nearest.getString("icon"));
        condition.put("main", nearest.getString("main"));
        condition.put("description", nearest.getString("description"));
        JSONArray weather = new JSONArray();
        weather.put(condition);
        JSONObject main = new JSONObject();
        main.put("temp", nearest.getDouble("temp"));
        JSONObject answer = new JSONObject();
        answer.put("name", nearest.getString("name"));
        answer.put("weather", weather);
        answer.put("main", main);
        sendJson(exchange, 200, answer.toString());
    }

    private void handleWeatherIcon(HttpExchange exchange, String method, String rest) throws IOException {
        if (!rest.endsWith(".png") || !isSafeName(rest.substring(0, rest.length() - 4))) {
            sendNotFound(exchange);
            return;
        }
        sendPng(exchange, method, new File(new File(mDataDir, "icons"), rest));
    }

    private static String weatherError(String cod, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("cod", cod);
        error.put("message", message);
        return error.toString();
    }

    private static Double parseCoordinate(String value, double limit) {
        if (value == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isNaN(d) || d < -limit || d > limit) {
                return null;
            }
            return d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- helpers ----

    private static boolean isSafeName(String name) {
        return name.length() > 0 && name.matches("[A-Za-z0-9_-]+");
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // A malformed %-escape: the pair is left out.
            }
        }
        return params;
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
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

    private static void sendPng(HttpExchange exchange, String method, File file) throws IOException {
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            send(exchange, 405, "text/plain; charset=utf-8", "use GET\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!file.isFile()) {
            sendNotFound(exchange);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if ("HEAD".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        send(exchange, 200, "image/png", bytes);
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
