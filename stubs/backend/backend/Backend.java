/*
 * Stand-in for the gym's REST backend (Constants.BASE_URL), which can't be had here: a small HTTP
 * server on 127.0.0.1 that answers the app's requests from the data set in stubs/backend/data/.
 * Each area's requests are answered by its own class (Config, Training, Classes, Pt, Generic, Users).
 * Start: Backend.start() (tests), or main (README), which prints the base address to give the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Backend {
    /** The system property that Constants.BASE_URL reads. */
    public static final String BASE_URL_PROPERTY = "academiadopro.baseUrl";

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** One request: path (e.g. "apiUsers.php"), the method parameter, the query and the JSON body. */
    public static class Request {
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final JSONObject body;
        /** The session token the app sends as "Authorization: Bearer ..." ("" when none). */
        public String token = "";

        public Request(String path, String rawQuery, String body) throws Exception {
            this.path = path;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            this.body = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        }

        /** A parameter from the JSON body, else from the query; null when neither has it. */
        public String param(String name) {
            if (body.has(name) && !body.isNull(name)) {
                return body.opt(name).toString();
            }
            return query.get(name);
        }

        public int intParam(String name, int missing) {
            String value = param(name);
            return value == null || value.isEmpty() ? missing : Integer.parseInt(value.trim());
        }
    }

    static final Map<String, Handler> routes = new HashMap<>();
    private static JSONObject data;
    private static HttpServer server;

    /** Routes "path" + "method" (the method query or body parameter; "" for none) to a handler. */
    public static void route(String path, String method, Handler handler) {
        routes.put(path + "#" + method, handler);
    }

    /** The data set, one object per file of stubs/backend/data/ ("gym", "training", ...). */
    public static synchronized JSONObject data() {
        if (data == null) {
            reset();
        }
        return data;
    }

    /** Reloads the data set from its files, dropping whatever the requests changed. */
    public static synchronized void reset() {
        try {
            JSONObject all = new JSONObject();
            for (File file : dataDirectory().listFiles()) {
                if (file.getName().endsWith(".json")) {
                    all.put(file.getName().replace(".json", ""), new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                }
            }
            data = all;
        } catch (Exception e) {
            throw new IllegalStateException("backend data can't be read", e);
        }
    }

    private static File dataDirectory() {
        return new File("stubs/backend/data");
    }

    /**
     * Starts the server once on a free port of 127.0.0.1 and points the app at it (the property that
     * Constants.BASE_URL reads). Returns the base address.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            start(0);
        }
        return System.getProperty(BASE_URL_PROPERTY);
    }

    static void start(int port) throws Exception {
        Config.install();
        Training.install();
        Classes.install();
        Pt.install();
        Generic.install();
        Users.install();
        // One login request serves four areas: typeOfLogin 1, 2 and 3, or a reservation type (idTiposReserva).
        route("apiCalendarAndSchedule.php", "loginGenericReservation", r -> {
            switch (r.intParam("typeOfLogin", 0)) {
                case 1: return Training.login(r);
                case 2: return Classes.login(r);
                case 3: return Pt.login(r);
                default: return Generic.login(r);
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::serve);
        server.start();
        System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void serve(HttpExchange exchange) {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Request request = new Request(path, exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            request.token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            String method = request.param("method");
            Handler handler = routes.get(path + "#" + (method == null ? "" : method));
            if (handler == null) {
                status = 404;
                reply = "{\"message\":\"Pedido desconhecido: " + path + " " + method + "\"}";
            } else {
                Object answer;
                synchronized (Backend.class) {
                    answer = handler.handle(request);
                }
                reply = answer.toString();
            }
        } catch (Exception e) {
            status = 500;
            reply = JSONObject.quote(String.valueOf(e));
        }
        try {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.startsWith("%PDF") ? "application/pdf"
                    : reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    // ---- shared by the areas ----

    /** The members of every data file (each area may ship its own). */
    public static JSONArray members() throws Exception {
        JSONArray all = new JSONArray();
        JSONObject files = data();
        for (java.util.Iterator<String> names = files.keys(); names.hasNext(); ) {
            JSONArray members = files.getJSONObject(names.next()).optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                all.put(members.get(i));
            }
        }
        return all;
    }

    /**
     * The member a login names by numSocio, by username and password, or by tagRFID; null if none.
     * An empty username or password names nobody (members with no online account have empty ones).
     */
    public static JSONObject findMember(Request request) throws Exception {
        String numSocio = request.param("numSocio");
        String username = request.param("username");
        String password = request.param("password");
        String tag = request.param("tagRFID");
        JSONArray members = members();
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (numSocio != null ? numSocio.trim().equals(member.getString("numSocio"))
                    : username != null ? !username.isEmpty() && password != null && !password.isEmpty()
                            && username.equals(member.optString("username")) && password.equals(member.optString("password"))
                    : tag != null && tag.trim().equalsIgnoreCase(member.optString("tagRFID"))) {
                return member;
            }
        }
        return null;
    }

    /** A new session token for the member who logged in; requests that send it back act for that member. */
    public static String token(JSONObject member) throws Exception {
        String token = java.util.UUID.randomUUID().toString();
        member.put("token", token);
        return token;
    }

    /** The member whose session token the request sends; null if none. */
    public static JSONObject memberOfToken(Request request) throws Exception {
        JSONArray members = members();
        for (int i = 0; i < members.length(); i++) {
            if (!request.token.isEmpty() && request.token.equals(members.getJSONObject(i).optString("token"))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    public static JSONObject reply(String successKey, Object code) throws Exception {
        return new JSONObject().put(successKey, code);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement listening: " + System.getProperty(BASE_URL_PROPERTY));
        Thread.currentThread().join();
    }
}
