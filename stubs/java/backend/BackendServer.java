/*
 * A stand-in for the app's backend, which can't be had here. It is a small HTTP server on
 * 127.0.0.1:18765 (com.sun.net.httpserver) that answers the GET calls the app makes:
 * /ws/RegisterDevice and /ws/UnregisterDevice with an XML boolean, and /api/CheckScriptUpdate,
 * GetScript, CheckForUpdate, GetAppConfig, GetMenu, GetAlertHistory, UpdateAlertSettings and
 * LogOpenedGcm with JSON or a plain true/false. Every answer is computed from the query parameters,
 * the data files in stubs/backend (config.json, script.json, alerts.json) and what earlier calls
 * kept (registered devices, chosen alert categories, logged opens). Tests may swap in another
 * config, script or alerts (useConfig, useScript, useAlerts), go back to the data files (reset)
 * and read what was kept (isRegistered, openedBroadcasts). start() runs it once per JVM on daemon
 * threads; main runs it by hand (optional argument: the data directory).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public static final int PORT = 18765;
    private static final String XML = "text/xml; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static BackendServer sInstance;

    private final File mDataDir;
    private String mConfigText;
    private JSONObject mConfig;
    private JSONObject mScript;
    private JSONArray mAlerts;
    /** device token -> {applicationId, deviceType} */
    private final Map<String, String[]> mDevices = new HashMap<>();
    /** device token -> chosen alert categories */
    private final Map<String, Set<String>> mSettings = new HashMap<>();
    /** each entry: deviceId + " " + broadcastId */
    private final List<String> mOpened = new ArrayList<>();

    private BackendServer(File dataDir) {
        mDataDir = dataDir;
        reset();
    }

    public static synchronized BackendServer start() {
        return start(new File("stubs/backend"));
    }

    private static synchronized BackendServer start(File dataDir) {
        if (sInstance != null) {
            return sInstance;
        }
        try {
            BackendServer backend = new BackendServer(dataDir);
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sInstance = backend;
            return backend;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in could not start on port " + PORT, e);
        }
    }

    public synchronized void reset() {
        useConfig(read("config.json"));
        useScript(read("script.json"));
        useAlerts(read("alerts.json"));
        mDevices.clear();
        mSettings.clear();
        mOpened.clear();
    }

    public synchronized void useConfig(String json) {
        mConfig = parse(json);
        mConfigText = json;
    }

    public synchronized void useScript(String json) {
        mScript = parse(json);
    }

    public synchronized void useAlerts(String json) {
        try {
            mAlerts = new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + json, e);
        }
    }

    /** What LogOpenedGcm recorded, oldest first; each entry is deviceId + " " + broadcastId. */
    public synchronized List<String> openedBroadcasts() {
        return new ArrayList<>(mOpened);
    }

    public synchronized boolean isRegistered(String token) {
        return mDevices.containsKey(token);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(mDataDir, name).toPath()), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read backend data " + name, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] answer;
        try {
            answer = !"GET".equals(exchange.getRequestMethod()) ? new String[]{"405", TEXT, "only GET"}
                    : answer(exchange.getRequestURI().getPath(), parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (JSONException e) {
            answer = json("");
        }
        byte[] body = answer[2].getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer[1]);
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Returns {status, content type, body}. */
    private synchronized String[] answer(String path, Map<String, List<String>> q) throws JSONException {
        String appId = one(q, "applicationId");
        boolean known = appId.equals(mConfig.optString("ApplicationId"));
        JSONObject configuration = mConfig.optJSONObject("Configuration");
        String token;
        switch (path) {
            case "/ws/RegisterDevice":
                token = one(q, "deviceToken");
                if (!known || token.isEmpty()) {
                    return xml(false);
                }
                mDevices.put(token, new String[]{appId, one(q, "deviceType")});
                return xml(true);
            case "/ws/UnregisterDevice":
                token = one(q, "deviceToken");
                String[] device = mDevices.get(token);
                boolean was = known && device != null && device[0].equals(appId);
                if (was) {
                    mDevices.remove(token);
                }
                return xml(was);
            case "/api/CheckScriptUpdate":
                return text(known && !mScript.optString("version").equals(one(q, "version")));
            case "/api/GetScript":
                return json(!known ? "" : new JSONObject().put("version", mScript.optString("version"))
                        .put("script", mScript.optString("script")).toString());
            case "/api/CheckForUpdate":
                String modified = configuration == null ? "" : configuration.optString("ModifiedOn");
                return text(known && !modified.equals(one(q, "lastUpdated")));
            case "/api/GetAppConfig":
                return json(known ? mConfigText : "");
            case "/api/GetMenu":
                JSONObject menu = configuration == null ? null : configuration.optJSONObject("Menu");
                JSONArray items = menu == null ? null : menu.optJSONArray("MenuItems");
                return json(known && items != null ? items.toString() : "");
            case "/api/GetAlertHistory":
                return json(known ? history(one(q, "deviceToken")) : "");
            case "/api/UpdateAlertSettings":
                token = one(q, "deviceId");
                if (!known || token.isEmpty()) {
                    return text(false);
                }
                List<String> groups = q.get("groups");
                mSettings.put(token, groups == null ? new HashSet<String>() : new HashSet<>(groups));
                return text(true);
            case "/api/LogOpenedGcm":
                String broadcastId = one(q, "broadcastId");
                mOpened.add(one(q, "deviceId") + " " + broadcastId);
                boolean found = false;
                for (int i = 0; i < mAlerts.length(); i++) {
                    found |= !broadcastId.isEmpty() && broadcastId.equals(mAlerts.getJSONObject(i).optString("BroadcastId"));
                }
                return text(found);
            default:
                return new String[]{"404", TEXT, "no such call: " + path};
        }
    }

    /** Untargeted alerts plus the targeted ones whose category the device chose. */
    private String history(String token) throws JSONException {
        Set<String> chosen = mSettings.get(token);
        JSONArray result = new JSONArray();
        for (int i = 0; i < mAlerts.length(); i++) {
            JSONObject alert = mAlerts.getJSONObject(i);
            String category = alert.optString("TargetedModule");
            if (category.isEmpty() || (chosen != null && chosen.contains(category))) {
                result.put(new JSONObject().put("TargetedModule", category)
                        .put("Message", alert.optString("Message")).put("SendOn", alert.optString("SendOn")));
            }
        }
        return result.toString();
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> result = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!name.isEmpty()) {
                    if (!result.containsKey(name)) {
                        result.put(name, new ArrayList<String>());
                    }
                    result.get(name).add(value);
                }
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return result;
    }

    private static String one(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static String[] xml(boolean value) {
        return new String[]{"200", XML, "<boolean>" + value + "</boolean>"};
    }

    private static String[] text(boolean value) {
        return new String[]{"200", TEXT, String.valueOf(value)};
    }

    private static String[] json(String body) {
        return new String[]{"200", JSON, body};
    }

    public static void main(String[] args) throws InterruptedException {
        start(new File(args.length > 0 ? args[0] : "stubs/backend"));
        System.out.println("backend stand-in listening on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }
}
