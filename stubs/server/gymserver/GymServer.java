/*
 * Stand-in for the gym's REST server (not part of the app): a small HTTP server on 127.0.0.1 that
 * answers the app's "apiXxx.php?method=yyy" calls from data kept in memory, loaded at start from
 * stubs/server/seed.json. Used by the tests and the start; the app reaches it through the system
 * properties "village.baseUrl" and "village.globalUrl" (library/Constants).
 *
 * Each area of the API is a class that registers its handlers by path ("file.php?method=name").
 * A handler gets the request (query parameters, JSON body, Bearer token) and builds its reply from
 * the Store. Request.member() answers an unknown or expired token with {"status":401,...}.
 */
package gymserver;

import com.sun.net.httpserver.HttpExchange;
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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GymServer {

    /** Answers one method; returns the reply body. */
    interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** Answers a page that a WebView loads (for example a graph); returns its HTML. */
    interface PageHandler {
        String page(Request request) throws Exception;
    }

    /** Adds an area's part to the loginUserClient reply (open plans, surveys, ...). */
    interface LoginPart {
        void addTo(JSONObject reply, JSONObject client, Store store) throws Exception;
    }

    /** One area of the API: registers its handlers. */
    interface Area {
        void register(GymServer server);
    }

    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, PageHandler> pages = new HashMap<>();
    private final List<LoginPart> loginParts = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final List<String> languages = new ArrayList<>();
    private HttpServer http;

    private GymServer(Store store) {
        this.store = store;
        Area[] areas = {new LoginApi(), new RegistrationApi(), new GymApi(), new MenuApi(), new TrainingPlanApi(),
                new TrainingSessionApi(), new NutritionApi(), new GoalsApi(), new GroupClassesApi(), new ReservationsApi(),
                new MessagesApi(), new ScheduleApi(), new EvaluationApi()};
        for (Area area : areas) {
            area.register(this);
        }
    }

    /** Loads stubs/server/seed.json (or the file named by "village.seed") and starts serving. */
    public static GymServer start() throws IOException, JSONException {
        return start(System.getProperty("village.seed", "stubs/server/seed.json"));
    }

    public static GymServer start(String seedFile) throws IOException, JSONException {
        GymServer server = new GymServer(Store.load(Paths.get(seedFile)));
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** A page, keyed "file.php?param=value" by its first distinguishing parameter (e.g. typeOfGraph), or by the first part of its path (e.g. "AnswersSurvey"). */
    void onPage(String path, PageHandler page) {
        pages.put(path, page);
    }

    /** The handler registered for a path so far, or null: an area may pass on what it doesn't serve. */
    Handler handler(String path) {
        return handlers.get(path);
    }

    void onLogin(LoginPart part) {
        loginParts.add(part);
    }

    List<LoginPart> loginParts() {
        return loginParts;
    }

    // ---- accessors for the tests: copies of what the server holds ----

    /** The stored client with this member number, or null. */
    public JSONObject client(String numSocio) throws JSONException {
        synchronized (store) {
            JSONObject row = store.find("clients", "numSocio", numSocio);
            return row == null ? null : new JSONObject(row.toString());
        }
    }

    /** All rows of a table (clients, leads, tokens, userOperations, crashReports, sentEmails, ...). */
    public JSONArray table(String name) throws JSONException {
        synchronized (store) {
            return new JSONArray(store.table(name).toString());
        }
    }

    /** Adds a row to a table, as another client or the gym's staff would (e.g. a booking made elsewhere). */
    public void insert(String table, JSONObject row) throws JSONException {
        synchronized (store) {
            store.insert(table, new JSONObject(row.toString()));
        }
    }

    /** The paths called so far, in order, e.g. "apiUsers.php?method=loginUserClient". */
    public List<String> calls() {
        synchronized (store) {
            return new ArrayList<>(calls);
        }
    }

    /** The Accept-Language header of each call, in the order of calls() ("" when absent). */
    public List<String> languages() {
        synchronized (store) {
            return new ArrayList<>(languages);
        }
    }

    /** Makes every token issued so far invalid, so the app must call generateTokenByClient. */
    public void expireTokens() throws JSONException {
        synchronized (store) {
            JSONArray tokens = store.table("tokens");
            for (int i = 0; i < tokens.length(); i++) {
                tokens.getJSONObject(i).put("expired", 1);
            }
        }
    }

    /** The app version the server considers current; an app with a lower versionCode must update. */
    public void setCurrentAppVersion(int versionCode) throws JSONException {
        setConfig("versaoMinima", versionCode);
    }

    /** Changes a gym setting, e.g. "sendEmailToClients" (1 = the gym can e-mail its clients). */
    public void setConfig(String key, Object value) throws JSONException {
        synchronized (store) {
            store.config().put(key, value);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "")
                + (query.containsKey("method") ? "?method=" + query.get("method") : "");
        byte[] bodyBytes = readAll(exchange.getRequestBody());
        String bodyText = new String(bodyBytes, StandardCharsets.UTF_8);
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";

        int code = 200;
        String reply;
        String type = "application/json; charset=utf-8";
        synchronized (store) {
            calls.add(path);
            languages.add(language == null ? "" : language);
            Handler handler = handlers.get(path);
            String file = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            PageHandler page = query.containsKey("typeOfGraph")
                    ? pages.get(file + "?typeOfGraph=" + query.get("typeOfGraph")) : pages.get(file.split("/")[0]);
            try {
                if (page != null) {
                    type = "text/html; charset=utf-8";
                    // A page's form posts its fields form-encoded.
                    query.putAll(parseQuery(bodyText));
                    Request request = new Request(store, query, new JSONObject(), token);
                    request.path = file;
                    reply = page.page(request);
                } else if (handler == null) {
                    code = 404;
                    reply = new JSONObject().put("message", "Unknown method " + path).toString();
                } else {
                    // A body that is not JSON (an uploaded photo) is handed over as bytes only.
                    JSONObject body = bodyText.trim().startsWith("{") ? new JSONObject(bodyText) : new JSONObject();
                    Request request = new Request(store, query, body, token);
                    request.bytes = bodyBytes;
                    request.language = language == null ? "" : language;
                    reply = handler.handle(request).toString();
                }
            } catch (Request.Unauthorized e) {
                reply = "{\"status\":401,\"message\":\"Sessão expirada ou inválida\"}";
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                reply = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
        }

        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
