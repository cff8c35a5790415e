/*
 * Stand-in for GEApp's server, used by the tests and by the start on this machine.
 *
 * The app talks to its own REST API (Config.URL_REST, http://geapp.example/REST/v1) and fetches
 * its media from the hosts its classes name (geapp.example, geoguide.example, media-server.example,
 * media-host.example, each followed by a path taken from the data). None of them can be had here,
 * so this small HTTP server answers for all of them from a JSON data file and a media folder.
 * It does the real work on its copy of the data: users are looked up, created and checked,
 * purchases are recorded, routes are filtered by city and owner, and texts are picked by language.
 *
 * How it is reached: the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port()).
 * Every http:// request of the app then arrives here with an absolute URI in its request line
 * ("GET http://geapp.example/REST/v1/cities HTTP/1.1"), so requests are routed by the URI's path,
 * whatever the host, and the app's URLs stay as they are.
 *
 * Endpoints (replies {"error":false,...} or {"error":true,"error_code":N}, N as in Config.REST_ERROR_*,
 * always with HTTP 200 so that the app reads them; POST bodies are application/x-www-form-urlencoded):
 *   GET  /REST/v1/updaterequired/{version}          update_required: version below stub.minVersion
 *   POST /REST/v1/register (username, surname, email, password, language)   2 known e-mail, 8 missing field
 *   POST /REST/v1/login (email, password, language)  5 unknown/wrong; status -1 not validated; status 0 + id
 *   POST /REST/v1/resetpasswordmail (email, language) 9 no account (no mail can go to it); else recorded, no mail sent
 *   GET  /REST/v1/cities                              all cities, welcome_message as an array by language
 *   GET  /REST/v1/language/{l}/city/{c}/routes        all routes of city c, texts in language l
 *   GET  /REST/v1/user/{u}/language/{l}/city/{c}/routes   only the ones user u owns
 *   GET  /REST/v1/language/{l}/city/{c}/packs         the city's packs (id, name, description, price, image, routes)
 *   POST /REST/v1/user/{u}/buyroute/{r}               13 unknown user/route, 14 paid route (nothing is paid)
 *   GET  any other path                               that file under the media folder, else 404
 *
 * Settings (system properties; paths relative to the working directory, the project root under Maven):
 *   stub.minVersion (default 1), stub.data (default stubs/server/data.json),
 *   stub.media (default stubs/server/media), stub.log (true: one line per request on stderr).
 * Start: StubServer.start(port) in-process (0 = a free port; each start loads a fresh copy of the data,
 * so registrations and purchases start clean), or alone with java stubserver.StubServer [port]
 * (default 8080; org.json on the class path), which runs until killed.
 *
 * Data file: {"cities":[...], "routes":[...], "packs":[...], "users":[...]}. Routes and packs carry the
 * id of their "city"; users carry "routes", the ids they own. Texts (name, description,
 * directions_forward, directions_backward, data) may be arrays by language (0 English, 1 Spanish,
 * 2 French): the reply holds the one for {l}. A city's welcome_message stays an array.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    // Error codes, the values of Config.REST_ERROR_*
    static final int ERR_USER_ALREADY_EXISTED = 2;
    static final int ERR_INCORRECT_CREDENTIALS = 5;
    static final int ERR_REQUIRED_FIELDS_MISSING = 8;
    static final int ERR_EMAIL_SENDING_FAILED = 9;
    static final int ERR_RESOURCE_NOT_EXISTS = 13;
    static final int ERR_TRANSACTION_FAILED = 14;
    static final int ERR_UNKNOWN_VERSION = 15;

    private static final String REST = "/REST/v1";
    private static final String ID = "(\\d{1,9})";
    private static final Pattern UPDATE = Pattern.compile("GET " + REST + "/updaterequired/([^/]+)");
    private static final Pattern ROUTES = Pattern.compile("GET " + REST + "/language/" + ID + "/city/" + ID + "/routes");
    private static final Pattern USER_ROUTES =
            Pattern.compile("GET " + REST + "/user/" + ID + "/language/" + ID + "/city/" + ID + "/routes");
    private static final Pattern PACKS = Pattern.compile("GET " + REST + "/language/" + ID + "/city/" + ID + "/packs");
    private static final Pattern BUY = Pattern.compile("POST " + REST + "/user/" + ID + "/buyroute/" + ID);

    /** Keys whose value may be an array of texts by language, of which a reply holds one. */
    private static final Set<String> TEXTS = new HashSet<String>(Arrays.asList(
            "name", "description", "directions_forward", "directions_backward", "data"));

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final Path media;
    private final int minVersion;
    private final boolean log;
    private final List<String> passwordResets = new ArrayList<String>();

    private StubServer(int port) throws IOException, JSONException {
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/server/data.json")));
        data = new JSONObject(new String(file, StandardCharsets.UTF_8));
        media = Paths.get(System.getProperty("stub.media", "stubs/server/media")).toAbsolutePath().normalize();
        minVersion = Integer.parseInt(System.getProperty("stub.minVersion", "1"));
        log = Boolean.getBoolean("stub.log");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0: a free port) with a fresh copy of the data file. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad data file: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The e-mails of the password resets asked for so far (no mail is sent). */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    public static void main(String[] args) {
        if (System.getProperty("stub.log") == null)
            System.setProperty("stub.log", "true");
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("GEApp stub server on 127.0.0.1:" + s.port()
                + " (use it as the http proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty())
                path = "/";
            if (log)
                System.err.println("stub-server: " + method + " " + ex.getRequestURI());
            Map<String, String> form = "POST".equals(method) ? form(ex) : Collections.<String, String>emptyMap();
            JSONObject reply = rest(method + " " + path, form);
            if (reply != null)
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            else
                media(ex, method, path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("stub server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; )
            buf.write(chunk, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private void media(HttpExchange ex, String method, String path) throws IOException {
        boolean head = "HEAD".equals(method);
        Path file = media.resolve(path.substring(1)).normalize();
        if (!(head || "GET".equals(method)) || !file.startsWith(media) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        byte[] body = Files.readAllBytes(file);
        if (head) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- REST ----

    /** The reply to a REST call ("METHOD /path"), or null when the request is not one. */
    private synchronized JSONObject rest(String request, Map<String, String> form) throws JSONException {
        Matcher m;
        if ((m = UPDATE.matcher(request)).matches())
            return updateRequired(m.group(1));
        if (request.equals("POST " + REST + "/register"))
            return register(form);
        if (request.equals("POST " + REST + "/login"))
            return login(form);
        if (request.equals("POST " + REST + "/resetpasswordmail"))
            return resetPassword(form);
        if (request.equals("GET " + REST + "/cities"))
            return cities();
        if ((m = ROUTES.matcher(request)).matches())
            return routes(-1, num(m.group(1)), num(m.group(2)));
        if ((m = USER_ROUTES.matcher(request)).matches())
            return routes(num(m.group(1)), num(m.group(2)), num(m.group(3)));
        if ((m = PACKS.matcher(request)).matches())
            return packs(num(m.group(1)), num(m.group(2)));
        if ((m = BUY.matcher(request)).matches())
            return buy(num(m.group(1)), num(m.group(2)));
        return null;
    }

    private JSONObject updateRequired(String version) throws JSONException {
        int v;
        try {
            v = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return error(ERR_UNKNOWN_VERSION);
        }
        return ok().put("update_required", v < minVersion);
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        for (String field : new String[] {"username", "surname", "email", "password", "language"})
            if (blank(form.get(field)))
                return error(ERR_REQUIRED_FIELDS_MISSING);
        if (user(form.get("email")) != null)
            return error(ERR_USER_ALREADY_EXISTED);
        JSONArray users = data.getJSONArray("users");
        int id = 0;
        for (int i = 0; i < users.length(); i++)
            id = Math.max(id, users.getJSONObject(i).getInt("id"));
        // The stand-in sends no validation mail, so a new user is validated at once.
        users.put(new JSONObject()
                .put("id", id + 1)
                .put("username", form.get("username"))
                .put("surname", form.get("surname"))
                .put("email", form.get("email").trim())
                .put("password", form.get("password"))
                .put("language", form.get("language"))
                .put("validated", true)
                .put("routes", new JSONArray()));
        return ok();
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        if (blank(form.get("email")) || blank(form.get("password")))
            return error(ERR_REQUIRED_FIELDS_MISSING);
        JSONObject user = user(form.get("email"));
        if (user == null || !user.getString("password").equals(form.get("password")))
            return error(ERR_INCORRECT_CREDENTIALS);
        if (!user.optBoolean("validated"))
            return ok().put("status", -1);
        return ok().put("status", 0).put("id", user.getInt("id"));
    }

    private JSONObject resetPassword(Map<String, String> form) throws JSONException {
        if (blank(form.get("email")))
            return error(ERR_REQUIRED_FIELDS_MISSING);
        JSONObject user = user(form.get("email"));
        if (user == null)
            return error(ERR_EMAIL_SENDING_FAILED);
        passwordResets.add(user.getString("email"));
        return ok();
    }

    private JSONObject cities() throws JSONException {
        JSONArray cities = data.getJSONArray("cities");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < cities.length(); i++)
            reply.put(localize(cities.get(i), 0));
        return ok().put("cities", reply);
    }

    /** The routes of a city in a language; with a user (id >= 0), only the ones the user owns. */
    private JSONObject routes(int userId, int language, int cityId) throws JSONException {
        if (byId("cities", cityId) == null)
            return error(ERR_RESOURCE_NOT_EXISTS);
        JSONArray owned = null;
        if (userId >= 0) {
            JSONObject user = byId("users", userId);
            if (user == null)
                return error(ERR_RESOURCE_NOT_EXISTS);
            owned = user.getJSONArray("routes");
        }
        JSONArray routes = data.getJSONArray("routes");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (route.getInt("city") == cityId && (owned == null || contains(owned, route.getInt("id"))))
                reply.put(served(route, language));
        }
        return ok().put("routes", reply);
    }

    private JSONObject packs(int language, int cityId) throws JSONException {
        if (byId("cities", cityId) == null)
            return error(ERR_RESOURCE_NOT_EXISTS);
        JSONArray packs = data.getJSONArray("packs");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < packs.length(); i++)
            if (packs.getJSONObject(i).getInt("city") == cityId)
                reply.put(served(packs.getJSONObject(i), language));
        return ok().put("packs", reply);
    }

    /** Records that a user owns a route. Nothing is ever paid, so only free routes are granted. */
    private JSONObject buy(int userId, int routeId) throws JSONException {
        JSONObject user = byId("users", userId);
        JSONObject route = byId("routes", routeId);
        if (user == null || route == null)
            return error(ERR_RESOURCE_NOT_EXISTS);
        if (route.getDouble("price") > 0)
            return error(ERR_TRANSACTION_FAILED);
        JSONArray owned = user.getJSONArray("routes");
        if (!contains(owned, routeId))
            owned.put(routeId);
        return ok();
    }

    // ---- data ----

    private JSONObject user(String email) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim()))
                return users.getJSONObject(i);
        return null;
    }

    private JSONObject byId(String table, int id) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getInt("id") == id)
                return rows.getJSONObject(i);
        return null;
    }

    /** A copy of a route or pack as served: texts in the language, without the internal "city". */
    private static JSONObject served(JSONObject row, int language) throws JSONException {
        JSONObject copy = (JSONObject) localize(row, language);
        copy.remove("city");
        return copy;
    }

    /** A copy of a value whose language arrays under TEXTS keys are replaced by their text. */
    private static Object localize(Object value, int language) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = in.get(key);
                if (TEXTS.contains(key) && v instanceof JSONArray) {
                    JSONArray texts = (JSONArray) v;
                    out.put(key, language < texts.length() ? texts.getString(language) : texts.getString(0));
                } else {
                    out.put(key, localize(v, language));
                }
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++)
                out.put(localize(in.get(i), language));
            return out;
        }
        return value;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++)
            if (ids.getInt(i) == id)
                return true;
        return false;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int num(String digits) {
        return Integer.parseInt(digits);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", true).put("error_code", code);
    }
}
