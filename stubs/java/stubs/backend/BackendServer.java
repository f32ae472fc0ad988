// Stand-in for the app's backend (CSI API under /api/, eCrash API under /api/ecrash/, the scanner
// front-end page, the DeX dashboard page and the VHR page), on loopback with in-memory state
// seeded from stubs/data/. It also starts the Auth0 tenant stand-in (stubs.auth0.Auth0Tenant).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import stubs.auth0.Auth0Tenant;

public final class BackendServer {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private final JsonArray users;
    private final JsonArray vehicles;
    private final JsonObject dictionaries;
    private final JsonObject options;
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    /** The one edit session each report currently accepts saves from. */
    private final Map<String, String> editSessions = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Lookup> lookups = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Auth0Tenant auth0;
    private int minAppVersion;
    private long tokenRefreshSeconds;
    private HttpServer server;

    private record Session(JsonObject user, long issuedAt) {}

    private record Lookup(int userId, JsonObject vehicle, long timestamp) {}

    public BackendServer() throws IOException, GeneralSecurityException {
        JsonObject config = JsonParser.parseString(read("config.json")).getAsJsonObject();
        minAppVersion = config.get("minAppVersion").getAsInt();
        tokenRefreshSeconds = config.get("tokenRefreshSeconds").getAsLong();
        users = JsonParser.parseString(read("users.json")).getAsJsonArray();
        vehicles = JsonParser.parseString(read("vehicles.json")).getAsJsonArray();
        dictionaries = JsonParser.parseString(read("dictionaries.json")).getAsJsonObject();
        options = JsonParser.parseString(read("options.json")).getAsJsonObject();
        for (JsonElement report : JsonParser.parseString(read("reports.json")).getAsJsonArray()) {
            reports.put(report.getAsJsonObject().get("id").getAsString(), report.getAsJsonObject());
        }
        for (JsonElement seed : JsonParser.parseString(read("vhr-history.json")).getAsJsonArray()) {
            JsonObject lookup = seed.getAsJsonObject();
            vehicles(v -> lookup.get("vin").getAsString().equals(text(v, "vin"))).forEach(vehicle ->
                    lookups.add(new Lookup(lookup.get("userId").getAsInt(), vehicle,
                            System.currentTimeMillis() - lookup.get("daysAgo").getAsLong() * DAY_MS)));
        }
        Map<String, List<String>> connections = new HashMap<>();
        for (JsonElement user : users) {
            String connection = text(user.getAsJsonObject(), "ssoConnection");
            if (connection != null) {
                connections.computeIfAbsent(connection, c -> new ArrayList<>()).add(text(user.getAsJsonObject(), "email").toLowerCase());
            }
        }
        auth0 = new Auth0Tenant(config.get("auth0ClientId").getAsString(), connections);
    }

    /** Runs the stand-ins alone: java stubs.backend.BackendServer [port]. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer();
        String url = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in: " + url + "  (point the app at it with -Dcfp.server=" + url + ")");
        System.out.println("Auth0 stand-in:   https://" + backend.auth0().domain() + "  clientId " + backend.auth0().clientId()
                + ", trust store " + backend.auth0().trustStorePath() + " (password " + backend.auth0().trustStorePassword() + ")");
    }

    /** Starts the Auth0 stand-in and the backend on a free loopback port; returns the backend's base URL. */
    public String start() throws IOException, GeneralSecurityException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException, GeneralSecurityException {
        auth0.start();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
        auth0.stop();
    }

    /** http://127.0.0.1:port, the value for the app's cfp.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Auth0Tenant auth0() {
        return auth0;
    }

    /** Lowest app version code validateMobileApp accepts. */
    public synchronized void setMinAppVersion(int version) {
        minAppVersion = version;
    }

    /** Age after which a token is replaced through X-Auth-Refresh on the next 200 reply. */
    public synchronized void setTokenRefreshSeconds(long seconds) {
        tokenRefreshSeconds = seconds;
    }

    private void handle(HttpExchange exchange) {
        Request request = new Request(exchange);
        try {
            synchronized (this) {
                route(request);
            }
        } catch (Exception e) {
            try {
                request.error(500, "Stand-in failure: " + e);
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws IOException {
        String path = r.path;
        if (path.startsWith("/api/ecrash/")) {
            if (r.authenticate(true)) {
                ecrash(r, path.substring("/api/ecrash/".length()));
            }
        } else if (path.startsWith("/api/")) {
            csi(r, path.substring("/api/".length()));
        } else if (path.equals("/cfp/scannerfrontend") && r.method.equals("GET")) {
            if (r.authenticate(false)) {
                r.send(200, "text/html", read("scanner.html"));
            }
        } else if (path.startsWith("/dexDashboard") && r.method.equals("GET")) {
            r.send(200, "text/html", read("dex.html"));
        } else if (path.startsWith("/app") && r.method.equals("GET")) {
            r.send(200, "text/html", read("vhr.html"));
        } else {
            r.error(404, "Not found");
        }
    }

    private void csi(Request r, String path) throws IOException {
        switch (r.method + " " + path) {
            case "POST login" -> {
                Map<String, String> form = r.form();
                JsonObject user = userByEmail(form.get("username"));
                String password = user == null ? null : text(user, "password");
                if (password == null || isLocked(user) || !password.equals(form.get("password"))) {
                    r.error(401, "Invalid username or password");
                } else {
                    r.json(200, loginReply(user));
                }
            }
            case "GET sso/is-sso" -> {
                String email = r.query.get("email");
                JsonObject user = userByEmail(email);
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    r.error(400, "Invalid email");
                } else if (user != null && isLocked(user)) {
                    r.error(401, "Account locked");
                } else if (user == null || text(user, "ssoConnection") == null) {
                    r.error(404, "No SSO connection for this email");
                } else {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("connectionName", text(user, "ssoConnection"));
                    r.json(200, reply);
                }
            }
            case "GET sso/auth0-client-data" -> {
                JsonObject reply = new JsonObject();
                reply.addProperty("clientId", auth0.clientId());
                reply.addProperty("domain", auth0.domain());
                r.json(200, reply);
            }
            case "GET sso/access-token-exchange" -> {
                JsonObject user = userByEmail(auth0.emailForAccessToken(r.query.get("accessToken")));
                if (user == null || isLocked(user)) {
                    r.error(401, "Invalid or expired access token");
                } else {
                    r.json(200, loginReply(user));
                }
            }
            case "POST forgotPassword" -> {
                String email = r.form().get("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    r.error(400, "Please enter a valid email address");
                } else {
                    r.json(200, new JsonObject());
                }
            }
            case "POST logout" -> {
                if (r.authenticate(true)) {
                    sessions.remove(r.token);
                    if (r.refreshedToken != null) {
                        sessions.remove(r.refreshedToken);
                        r.refreshedToken = null;
                    }
                    r.json(200, new JsonObject());
                }
            }
            case "GET user/permissions" -> {
                if (r.authenticate(true)) {
                    JsonObject reply = new JsonObject();
                    reply.add("permissions", r.user.get("permissions"));
                    // a seed user's agency notice answers instead, as a backend-described message
                    r.json(r.user.has("notice") ? 403 : 200, r.user.has("notice") ? r.user.get("notice") : reply);
                }
            }
            case "GET quickvin/quickvin", "GET vhr/quickvin" -> {
                if (r.authenticate(true) && r.require("state", "plate")) {
                    String plate = normalize(r.query.get("plate"));
                    List<JsonObject> found = vehicles(v -> r.query.get("state").equalsIgnoreCase(text(v, "plateState"))
                            && normalize(text(v, "plateNumber")).equals(plate));
                    r.json(200, array(found));
                }
            }
            case "GET quickvin/quickplate" -> {
                if (r.authenticate(true) && r.require("vin")) {
                    String state = r.query.get("state");
                    r.json(200, array(vehicles(v -> r.query.get("vin").equalsIgnoreCase(text(v, "vin"))
                            && (state == null || state.isEmpty() || state.equalsIgnoreCase(text(v, "plateState"))))));
                }
            }
            case "GET vhr/history" -> {
                if (r.authenticate(true) && r.require("fromDate")) {
                    vhrHistory(r);
                }
            }
            default -> {
                if (r.method.equals("GET") && path.matches("vhr/[^/]+")) {
                    if (r.authenticate(true)) {
                        String vin = path.substring(4);
                        List<JsonObject> found = vehicles(v -> vin.equalsIgnoreCase(text(v, "vin")));
                        if (found.isEmpty()) {
                            r.error(404, "No history for VIN " + vin);
                        } else {
                            record(r.user, found.get(0));
                            r.json(200, found.get(0));
                        }
                    }
                } else {
                    r.error(404, "Not found");
                }
            }
        }
    }

    private void vhrHistory(Request r) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setLenient(false);
        long from;
        try {
            from = day.parse(r.query.get("fromDate")).getTime();
        } catch (ParseException e) {
            r.error(400, "fromDate must be yyyy-MM-dd");
            return;
        }
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        int userId = r.user.get("userId").getAsInt();
        JsonArray reply = new JsonArray();
        lookups.stream().filter(l -> l.userId() == userId && l.timestamp() >= from)
                .sorted(Comparator.comparingLong(Lookup::timestamp).reversed())
                .forEach(l -> {
                    JsonObject usage = new JsonObject();
                    usage.addProperty("vin", text(l.vehicle(), "vin"));
                    usage.addProperty("year", Integer.valueOf(text(l.vehicle(), "year")));
                    usage.addProperty("make", text(l.vehicle(), "make"));
                    usage.addProperty("model", text(l.vehicle(), "model"));
                    usage.addProperty("timestamp", stamp.format(new java.util.Date(l.timestamp())));
                    reply.add(usage);
                });
        r.json(200, reply);
    }

    private void ecrash(Request r, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("reports/validateMobileApp") && r.method.equals("GET")) {
            String agent = r.exchange.getRequestHeaders().getFirst("User-Agent");
            int version;
            try {
                version = Integer.parseInt(agent.substring(agent.lastIndexOf('/') + 1).trim());
            } catch (RuntimeException e) {
                version = -1;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("isUpgradeAppRequired", version < minAppVersion);
            if (version < minAppVersion) {
                reply.addProperty("error", "This version of the app is no longer supported. Please update the app.");
                r.json(403, reply);
            } else {
                r.json(200, reply);
            }
        } else if (path.equals("reports") && r.method.equals("GET")) {
            if (r.require("state", "status")) {
                JsonArray list = new JsonArray();
                reports.values().stream().filter(report -> r.query.get("state").equals(text(report, "state"))
                                && r.query.get("status").equals(text(report, "status")) && ownedBy(report, r.user))
                        .sorted(Comparator.comparingLong((JsonObject report) -> report.get("updatedAt").getAsLong()).reversed())
                        .forEach(report -> {
                            JsonObject summary = report.deepCopy();
                            summary.remove("formData");
                            list.add(summary);
                        });
                r.json(200, list);
            }
        } else if (path.equals("reports") && r.method.equals("POST")) {
            if (r.require("state")) {
                createReport(r);
            }
        } else if (parts.length == 2 && parts[0].equals("reports") && r.method.equals("GET")) {
            JsonObject report = reports.get(parts[1]);
            if (report == null || !ownedBy(report, r.user)) {
                r.error(404, "Report not found");
            } else {
                r.json(200, report.deepCopy());
            }
        } else if (parts.length == 3 && parts[0].equals("reports") && parts[2].equals("startEditSession") && r.method.equals("POST")) {
            if (!reports.containsKey(parts[1])) {
                r.error(404, "Report not found");
            } else {
                JsonObject reply = new JsonObject();
                reply.addProperty("sessionId", newEditSession(parts[1]));
                r.json(200, reply);
            }
        } else if (parts.length == 2 && parts[0].equals("reports") && r.method.equals("PUT")) {
            saveReport(r, parts[1]);
        } else if (path.equals("dictionary/options") && r.method.equals("GET")) {
            if (r.require("keys")) {
                JsonObject stateOptions = stateOptions(text(r.user, "state"));
                JsonObject reply = new JsonObject();
                for (String key : r.query.get("keys").split(",")) {
                    if (stateOptions.has(key)) {
                        reply.add(key, stateOptions.get(key));
                    }
                }
                r.json(200, reply);
            }
        } else if (parts.length == 3 && parts[0].equals("dictionary") && parts[2].equals("match") && r.method.equals("POST")) {
            r.json(200, match(stateOptions(parts[1]), JsonParser.parseString(r.body()).getAsJsonArray()));
        } else if (parts.length == 4 && parts[0].equals("dictionary") && r.method.equals("GET")) {
            r.json(200, dictionary(parts[1], parts[2], parts[3]));
        } else {
            r.error(404, "Not found");
        }
    }

    private void createReport(Request r) throws IOException {
        JsonObject body = JsonParser.parseString(r.body()).getAsJsonObject();
        String state = r.query.get("state");
        int number = reports.size() + 1;
        while (reports.containsKey(state + "-" + number)) {
            number++;
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", state + "-" + number);
        report.addProperty("state", state);
        report.addProperty("status", "DRAFT");
        report.addProperty("createdBy", r.user.get("userId").getAsInt());
        report.addProperty("timeZone", r.exchange.getRequestHeaders().getFirst("Time-Zone"));
        report.add("formData", body.has("formData") ? body.get("formData") : new JsonObject());
        stamp(report);
        reports.put(state + "-" + number, report);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Report created");
        reply.addProperty("id", state + "-" + number);
        reply.addProperty("sessionId", newEditSession(state + "-" + number));
        r.json(200, reply);
    }

    /** Saves only from the report's current edit session; an older session gets 409. */
    private void saveReport(Request r, String id) throws IOException {
        JsonObject stored = reports.get(id);
        if (stored == null) {
            r.error(404, "Report not found");
            return;
        }
        JsonObject report = JsonParser.parseString(r.body()).getAsJsonObject();
        String sessionId = text(report, "sessionId");
        if (sessionId == null || !sessionId.equals(editSessions.get(id))) {
            JsonObject reply = new JsonObject();
            reply.addProperty("errorMessage", "This report has been opened for editing elsewhere. Reopen it to see the latest version.");
            r.json(409, reply);
            return;
        }
        report.remove("sessionId");
        for (String fixed : new String[]{"id", "state", "status", "createdBy"}) {
            report.remove(fixed);
            if (stored.has(fixed)) {
                report.add(fixed, stored.get(fixed));
            }
        }
        stamp(report);
        reports.put(id, report);
        r.json(200, report.deepCopy());
    }

    /** Sets updatedAt to now and caseNumber from the form. */
    private static void stamp(JsonObject report) {
        report.addProperty("updatedAt", System.currentTimeMillis());
        JsonElement caseNumber = null;
        try {
            caseNumber = report.getAsJsonObject("formData").getAsJsonObject("caseInformation")
                    .getAsJsonObject("caseNumberAndSpecialConditions").get("caseNumber");
        } catch (RuntimeException ignored) {
            // no case number in the form
        }
        report.remove("caseNumber");
        if (caseNumber != null && !caseNumber.isJsonNull()) {
            report.add("caseNumber", caseNumber);
        }
    }

    private String newEditSession(String reportId) {
        String sessionId = randomToken();
        editSessions.put(reportId, sessionId);
        return sessionId;
    }

    private JsonArray dictionary(String state, String key, String sortByColumn) {
        JsonArray values = dictionaries.has(state + "/" + key) ? dictionaries.getAsJsonArray(state + "/" + key) : new JsonArray();
        List<JsonObject> elements = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            JsonObject element = new JsonObject();
            element.addProperty("dictId", String.valueOf(i + 1));
            element.addProperty("dictKey", key);
            element.addProperty("dictState", state);
            element.add("value", values.get(i));
            elements.add(element);
        }
        elements.sort(Comparator.comparing((JsonObject e) -> {
            String column = text(e.getAsJsonObject("value"), sortByColumn);
            return column == null ? "" : column.toLowerCase();
        }));
        return array(elements);
    }

    /**
     * For each {match, default, dictionaryKey, path?, resultKey?}, the option whose key or value
     * matches (else the default one), looked for in the sub-list of the matched root when a path
     * is given; answered under resultKey, or dictionaryKey.
     */
    private static JsonObject match(JsonObject stateOptions, JsonArray params) {
        JsonObject reply = new JsonObject();
        for (JsonElement element : params) {
            JsonObject param = element.getAsJsonObject();
            String dictionaryKey = text(param, "dictionaryKey");
            JsonArray list = dictionaryKey != null && stateOptions.has(dictionaryKey) ? stateOptions.getAsJsonArray(dictionaryKey) : new JsonArray();
            if (param.has("path") && param.get("path").isJsonObject()) {
                JsonObject path = param.getAsJsonObject("path");
                JsonElement root = find(list, text(path, "root") != null ? text(path, "root") : text(path, "rootUnmatched"));
                root = root != null ? root : find(list, text(path, "rootDefault"));
                String subPath = text(path, "path");
                list = root != null && root.isJsonObject() && subPath != null && root.getAsJsonObject().has(subPath)
                        ? root.getAsJsonObject().getAsJsonArray(subPath) : new JsonArray();
            }
            JsonElement found = find(list, text(param, "match"));
            found = found != null ? found : find(list, text(param, "default"));
            if (found != null) {
                reply.add(text(param, "resultKey") != null ? text(param, "resultKey") : dictionaryKey, found.deepCopy());
            }
        }
        return reply;
    }

    private static JsonElement find(JsonArray options, String text) {
        if (text == null || normalize(text).isEmpty()) {
            return null;
        }
        String wanted = normalize(text);
        for (JsonElement option : options) {
            if (option.isJsonObject() && option.getAsJsonObject().has("group")) {
                JsonElement inGroup = find(option.getAsJsonObject().getAsJsonArray("group"), text);
                if (inGroup != null) {
                    return inGroup;
                }
            } else if (option.isJsonPrimitive() && normalize(option.getAsString()).equals(wanted)) {
                return option;
            } else if (option.isJsonObject()) {
                String key = normalize(text(option.getAsJsonObject(), "key"));
                String value = normalize(text(option.getAsJsonObject(), "value"));
                if (wanted.equals(key) || wanted.equals(value) || wanted.equals(key + value)) {
                    return option;
                }
            }
        }
        return null;
    }

    private JsonObject stateOptions(String state) {
        return state != null && options.has(state) ? options.getAsJsonObject(state) : new JsonObject();
    }

    private JsonObject loginReply(JsonObject user) {
        JsonObject reply = user.deepCopy();
        reply.remove("password");
        reply.remove("ssoConnection");
        reply.remove("locked");
        reply.remove("notice");
        reply.addProperty("authToken", issueToken(user));
        return reply;
    }

    private String issueToken(JsonObject user) {
        String token = randomToken();
        sessions.put(token, new Session(user, System.currentTimeMillis()));
        return token;
    }

    private void record(JsonObject user, JsonObject vehicle) {
        lookups.add(new Lookup(user.get("userId").getAsInt(), vehicle, System.currentTimeMillis()));
    }

    private static boolean ownedBy(JsonObject report, JsonObject user) {
        return report.get("createdBy").getAsInt() == user.get("userId").getAsInt();
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement user : users) {
            if (email != null && email.trim().equalsIgnoreCase(text(user.getAsJsonObject(), "email"))) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isLocked(JsonObject user) {
        return user.has("locked") && user.get("locked").getAsBoolean();
    }

    private List<JsonObject> vehicles(Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement vehicle : vehicles) {
            if (filter.test(vehicle.getAsJsonObject())) {
                found.add(vehicle.getAsJsonObject());
            }
        }
        return found;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** A seed file from -Dstubs.data (default stubs/data), else from the class path. */
    static String read(String name) throws IOException {
        Path file = Path.of(System.getProperty("stubs.data", "stubs/data"), name);
        if (Files.exists(file)) {
            return Files.readString(file);
        }
        for (String resource : new String[]{"stubs/data/" + name, name}) {
            InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(resource);
            if (in != null) {
                try (in) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new FileNotFoundException("Stand-in seed file " + name);
    }

    /** One exchange: its parsed request, the signed-in user, and the reply helpers. */
    private final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        JsonObject user;
        String token;
        String refreshedToken;
        private String body;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parameters(exchange.getRequestURI().getRawQuery());
        }

        String body() throws IOException {
            if (body == null) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            return body;
        }

        Map<String, String> form() throws IOException {
            return parameters(body());
        }

        /**
         * Checks "Authorization: JWT <token>" (or the bare token) against the issued tokens, and
         * answers 401 otherwise. An old token gets a successor, sent on a 200 as X-Auth-Refresh.
         */
        boolean authenticate(boolean jwtPrefix) throws IOException {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String given = header == null ? null : jwtPrefix ? (header.startsWith("JWT ") ? header.substring(4) : null) : header;
            Session session = given == null ? null : sessions.get(given);
            if (session == null) {
                error(401, "Your session has expired. Please sign in again.");
                return false;
            }
            user = session.user();
            token = given;
            if (System.currentTimeMillis() - session.issuedAt() >= tokenRefreshSeconds * 1000) {
                refreshedToken = issueToken(user);
            }
            return true;
        }

        /** Answers 400 when a required query parameter is missing. */
        boolean require(String... names) throws IOException {
            for (String name : names) {
                if (query.get(name) == null || query.get(name).isEmpty()) {
                    error(400, "Missing parameter " + name);
                    return false;
                }
            }
            return true;
        }

        void json(int status, JsonElement reply) throws IOException {
            send(status, "application/json", reply.toString());
        }

        /** A plain error body as network/response/BackendMessageResponse reads it. */
        void error(int status, String message) throws IOException {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", message);
            json(status, reply);
        }

        void send(int status, String type, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            if (status == 200 && refreshedToken != null) {
                exchange.getResponseHeaders().set("X-Auth-Refresh", refreshedToken);
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private static Map<String, String> parameters(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
