/*
 * Stand-in for the app's web APIs. Every host in common/ApiUrls.java (and the few URLs written
 * out in the code) is an ".example" name that no network serves; this is ONE small local HTTP
 * server on the JDK's com.sun.net.httpserver that answers them instead. It keeps its state in
 * memory, seeded from the data files in stubs/data/, and checks no signature (app_sign,
 * auth_token) and no secret.
 *
 * How the app reaches it: startAndProxy() starts the server on a free 127.0.0.1 port and sets
 * the JVM proxy settings http.proxyHost=127.0.0.1 / http.proxyPort=<port>. HttpURLConnection
 * (and so Volley's HurlStack and CommonParams) then sends every http request with its full URL
 * to this server, which routes by host and path. Two extra steps cover the URLs that a plain
 * proxy would miss:
 *  - http.nonProxyHosts is set empty, so the account host of the EcalendarLib stand-in
 *    (default http://127.0.0.1) also comes here; before ApiUrls loads, the system property
 *    "ecalendar.account.host" is set to http://account.example/api if nobody set it.
 *  - https: an http proxy gets only a CONNECT for an https URL and then TLS, which this plain
 *    server cannot answer (nothing here fakes TLS or certificates). Instead, https URLs whose
 *    host ends in ".example" are opened as the same URL over plain http (a java.net URL handler
 *    for "https", installed once per JVM); every other https URL keeps the JDK's own handler.
 *    Turn this off with -Dstandin.https=off.
 *
 * Adding endpoints WITHOUT editing this file: write a class implementing WebStandIn.Routes with
 * a public no-argument constructor, named like one in ROUTE_CLASSES below (CoreRoutes,
 * WeatherRoutes, AccountRoutes, LifeRoutes, KnowRoutes, ToolsRoutes, PayRoutes, ...), in this
 * package. Names whose class does not exist are skipped, so a new part just adds its class. Any
 * other class name can be listed, one a line, in stubs/data/routes.txt. Each route class gets
 * one fresh instance per server start; its fields are its in-memory state. In register(server)
 * it calls server.get/post/any(urlTemplate, handler). A template is the app's own URL constant
 * (e.g. ApiUrls.dailyUrl, or ApiUrls.userHistoryDetailUrl with its %1$s/%2$s holes, or
 * ApiUrls.subjectsUrl + "{id}/items"), or a bare path "/x/y" that matches on any host. A
 * trailing "*" matches the rest of the path (param "rest"). Query strings in templates are
 * ignored. The most specific matching route wins.
 *
 * Data files: stubs/data/<name>, read from that folder (found from the working directory,
 * which is the project root under Maven; -Dstandin.data.dir=<dir> overrides), or, when the
 * folder is not there, from the class path at /standin/data/<name>.
 *
 * Replies: a handler returns a Gson JsonElement (sent as JSON), a String (JSON when it starts
 * with { or [, else text), byte[] or a Reply (any status and type). ok(data) builds the usual
 * envelope {"status":1000,"desc":"ok","data":...}. An unknown path answers HTTP 404 with
 * {"status":404,...} and is printed to stderr once, so missing endpoints show up in test logs.
 */
package cn.ralvitor.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebStandIn {

    /**
     * The route classes, tried in this order; a name with no class is skipped. Parts add their
     * class under one of these names (or list another name in stubs/data/routes.txt).
     */
    static final String[] ROUTE_CLASSES = {
            "cn.ralvitor.standin.CoreRoutes",
            "cn.ralvitor.standin.WeatherRoutes",
            "cn.ralvitor.standin.AccountRoutes",
            "cn.ralvitor.standin.SyncRoutes",
            "cn.ralvitor.standin.LifeRoutes",
            "cn.ralvitor.standin.CommunityRoutes",
            "cn.ralvitor.standin.KnowRoutes",
            "cn.ralvitor.standin.NightRoutes",
            "cn.ralvitor.standin.ToolsRoutes",
            "cn.ralvitor.standin.ReminderRoutes",
            "cn.ralvitor.standin.PayRoutes",
    };

    /** A part's endpoints. Implementations need a public no-argument constructor. */
    public interface Routes {
        void register(WebStandIn server);
    }

    /** One endpoint. The returned object becomes the reply (see the file comment). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static final String ACCOUNT_HOST_PROPERTY = "ecalendar.account.host";
    private static final String ACCOUNT_HOST = "http://account.example/api";
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private static WebStandIn current;
    private static Map<String, String> savedProxy;
    private static boolean httpsHandlerInstalled;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new CopyOnWriteArrayList<Route>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> reportedMisses = Collections.synchronizedSet(new HashSet<String>());
    private final Users users = new Users();
    private final AtomicLong ids = new AtomicLong(100000);
    private final Map<Class<?>, Routes> routeObjects = new LinkedHashMap<Class<?>, Routes>();

    private WebStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "web-stand-in-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    // ================================================================== start and stop

    /**
     * Starts a server on 127.0.0.1 (port 0 = a free port) with every route class registered.
     * It does not touch the proxy settings; see startAndProxy.
     */
    public static WebStandIn start(int port) {
        try {
            WebStandIn s = new WebStandIn(port);
            s.registerRouteClasses();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("web stand-in could not start: " + e, e);
        }
    }

    /**
     * Starts a server on a free 127.0.0.1 port and points the JVM's http proxy at it, so the
     * app's own URLs reach it unchanged. A server started earlier this way is stopped first.
     * clearProxy() (or stop() on this one) puts the previous proxy settings back.
     */
    public static synchronized WebStandIn startAndProxy() {
        if (current != null) {
            current.stop();
        }
        if (System.getProperty(ACCOUNT_HOST_PROPERTY) == null) {
            System.setProperty(ACCOUNT_HOST_PROPERTY, ACCOUNT_HOST);
        }
        WebStandIn s = start(0);
        if (savedProxy == null) {
            savedProxy = new LinkedHashMap<String, String>();
            for (String key : PROXY_KEYS) {
                savedProxy.put(key, System.getProperty(key));
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.setProperty("http.nonProxyHosts", "");
        if (!"off".equals(System.getProperty("standin.https"))) {
            routeHttpsExampleHosts();
        }
        current = s;
        return s;
    }

    /** The server startAndProxy started last, or null. */
    public static synchronized WebStandIn current() {
        return current;
    }

    /** Puts back the proxy settings that were there before startAndProxy. */
    public static synchronized void clearProxy() {
        if (savedProxy != null) {
            for (Map.Entry<String, String> e : savedProxy.entrySet()) {
                if (e.getValue() == null) {
                    System.clearProperty(e.getKey());
                } else {
                    System.setProperty(e.getKey(), e.getValue());
                }
            }
            savedProxy = null;
        }
    }

    /** Stops the server; if it is the proxied one, the proxy settings are put back too. */
    public void stop() {
        synchronized (WebStandIn.class) {
            if (current == this) {
                current = null;
                clearProxy();
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", for calling the server directly. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Every request so far, as "METHOD url", oldest first. */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    /** The registered instance of a route class, e.g. routes(CoreRoutes.class), or null. */
    public <T extends Routes> T routes(Class<T> type) {
        return type.cast(routeObjects.get(type));
    }

    private void registerRouteClasses() {
        List<String> names = new ArrayList<String>();
        Collections.addAll(names, ROUTE_CLASSES);
        String extra = dataText("routes.txt");
        if (extra != null) {
            for (String line : extra.split("\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#") && !names.contains(line)) {
                    names.add(line);
                }
            }
        }
        for (String name : names) {
            Class<?> type;
            try {
                type = Class.forName(name, true, WebStandIn.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Routes r = (Routes) type.getConstructor().newInstance();
                r.register(this);
                routeObjects.put(type, r);
            } catch (Exception e) {
                throw new IllegalStateException("route class " + name + " failed to register: " + e, e);
            }
        }
    }

    // ================================================================== https of .example hosts

    /**
     * Makes https URLs of ".example" hosts open as plain http (so they go through the proxy to
     * this server); other https URLs keep the JDK's handler. Installed once per JVM; false when
     * another URL handler factory was installed before.
     */
    public static synchronized boolean routeHttpsExampleHosts() {
        if (httpsHandlerInstalled) {
            return true;
        }
        try {
            // Built before the factory exists, so it carries the JDK's own https handler; new
            // URL(context, spec) hands that handler on to other https URLs.
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equalsIgnoreCase(protocol) ? new ExampleHttpsHandler(jdkHttps) : null;
                }
            });
            httpsHandlerInstalled = true;
        } catch (Throwable e) {
            // Another class loader's copy of this class (e.g. a Robolectric sandbox) may have
            // installed the same handler already; then https .example URLs open as http.
            try {
                httpsHandlerInstalled = "http".equals(new URL("https://probe.example/").openConnection().getURL().getProtocol());
            } catch (IOException io) {
                httpsHandlerInstalled = false;
            }
            if (!httpsHandlerInstalled) {
                System.err.println("web stand-in: https URLs of .example hosts are not routed: " + e);
            }
        }
        return httpsHandlerInstalled;
    }

    private static final class ExampleHttpsHandler extends URLStreamHandler {
        private final URL jdkHttps;

        ExampleHttpsHandler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            URL target;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (host.endsWith(".example")) {
                int port = u.getPort() == 443 ? -1 : u.getPort();
                target = new URL("http", u.getHost(), port, u.getFile());
            } else {
                target = new URL(jdkHttps, u.toExternalForm());
            }
            return p == null ? target.openConnection() : target.openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    // ================================================================== routes

    public void get(String urlTemplate, Handler handler) {
        route("GET", urlTemplate, handler);
    }

    public void post(String urlTemplate, Handler handler) {
        route("POST", urlTemplate, handler);
    }

    /** Any method. */
    public void any(String urlTemplate, Handler handler) {
        route(null, urlTemplate, handler);
    }

    /** method null = any method. */
    public void route(String method, String urlTemplate, Handler handler) {
        routes.add(new Route(method, urlTemplate, handler));
    }

    private static final Pattern HOLE = Pattern.compile("%(\\d+)\\$[sd]|%[sd]|\\{([A-Za-z][A-Za-z0-9]*)\\}");

    private static final class Route {
        final String method;
        final String host;
        final List<Pattern> segments = new ArrayList<Pattern>();
        final List<List<String>> names = new ArrayList<List<String>>();
        final boolean rest;
        final int literalSegments;
        final Handler handler;
        final String template;

        Route(String method, String template, Handler handler) {
            this.method = method == null ? null : method.toUpperCase();
            this.handler = handler;
            this.template = template;
            String t = template;
            int q = t.indexOf('?');
            if (q >= 0) {
                t = t.substring(0, q);
            }
            int scheme = t.indexOf("://");
            String h = null;
            if (scheme >= 0) {
                t = t.substring(scheme + 3);
                int slash = t.indexOf('/');
                h = slash < 0 ? t : t.substring(0, slash);
                t = slash < 0 ? "/" : t.substring(slash);
            }
            host = h == null ? null : stripPort(h.toLowerCase());
            List<String> parts = splitPath(t);
            boolean r = false;
            if (!parts.isEmpty() && parts.get(parts.size() - 1).equals("*")) {
                parts.remove(parts.size() - 1);
                r = true;
            }
            rest = r;
            int literal = 0;
            int positional = 0;
            for (String part : parts) {
                Matcher m = HOLE.matcher(part);
                StringBuilder regex = new StringBuilder();
                List<String> segNames = new ArrayList<String>();
                int last = 0;
                boolean hole = false;
                while (m.find()) {
                    hole = true;
                    regex.append(Pattern.quote(part.substring(last, m.start())));
                    String name;
                    if (m.group(1) != null) {
                        name = "p" + m.group(1);
                    } else if (m.group(2) != null) {
                        name = m.group(2);
                    } else {
                        name = "p" + (++positional);
                    }
                    segNames.add(name);
                    regex.append("([^/]+)");
                    last = m.end();
                }
                regex.append(Pattern.quote(part.substring(last)));
                if (!hole) {
                    literal++;
                }
                segments.add(Pattern.compile(regex.toString()));
                names.add(segNames);
            }
            literalSegments = literal;
        }

        /** Path params of a match, or null when the route does not match. */
        Map<String, String> match(String method, String host, List<String> path) {
            if (this.method != null && !this.method.equals(method)) {
                return null;
            }
            if (this.host != null && !this.host.equals(host)) {
                return null;
            }
            if (rest ? path.size() < segments.size() : path.size() != segments.size()) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (int i = 0; i < segments.size(); i++) {
                Matcher m = segments.get(i).matcher(path.get(i));
                if (!m.matches()) {
                    return null;
                }
                List<String> segNames = names.get(i);
                for (int g = 0; g < segNames.size(); g++) {
                    params.put(segNames.get(g), m.group(g + 1));
                }
            }
            if (rest) {
                StringBuilder sb = new StringBuilder();
                for (int i = segments.size(); i < path.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append('/');
                    }
                    sb.append(path.get(i));
                }
                params.put("rest", sb.toString());
            }
            return params;
        }

        int score() {
            return literalSegments * 100 + segments.size() * 10 + (host != null ? 5 : 0)
                    + (method != null ? 2 : 0) - (rest ? 1000 : 0);
        }
    }

    private static List<String> splitPath(String path) {
        List<String> parts = new ArrayList<String>();
        for (String p : path.split("/")) {
            if (p.length() > 0) {
                parts.add(p);
            }
        }
        return parts;
    }

    private static String stripPort(String host) {
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(0, end + 1) : host;
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    // ================================================================== dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        try {
            request = new Request(this, exchange);
            requestLog.add(request.method + " " + request.url);
            Route best = null;
            Map<String, String> bestParams = null;
            for (Route route : routes) {
                Map<String, String> params = route.match(request.method, request.host, request.segments);
                if (params != null && (best == null || route.score() > best.score())) {
                    best = route;
                    bestParams = params;
                }
            }
            if (best == null) {
                String key = request.host + request.path;
                if (reportedMisses.add(key)) {
                    System.err.println("web stand-in: no endpoint for " + request.method + " " + request.url);
                }
                reply = new Reply(404, "application/json; charset=utf-8",
                        status(404, "no stand-in endpoint for " + key).toString());
            } else {
                request.pathParams.putAll(bestParams);
                reply = toReply(best.handler.handle(request));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    status(500, String.valueOf(e)).toString());
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = request != null && "HEAD".equals(request.method);
        exchange.sendResponseHeaders(reply.code, head || body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (!head) {
                out.write(body);
            }
        } finally {
            out.close();
        }
    }

    private static Reply toReply(Object result) {
        if (result instanceof Reply) {
            return (Reply) result;
        }
        if (result == null) {
            return new Reply(204, "text/plain; charset=utf-8", new byte[0]);
        }
        if (result instanceof byte[]) {
            return new Reply(200, "application/octet-stream", (byte[]) result);
        }
        if (result instanceof String) {
            String s = (String) result;
            String t = s.trim();
            boolean json = t.startsWith("{") || t.startsWith("[");
            return new Reply(200, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", s);
        }
        JsonElement json = result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result);
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(json));
    }

    /** A reply with its own status code and content type. */
    public static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply(int code, String contentType, String body) {
            this(code, contentType, body == null ? null : body.getBytes(UTF_8));
        }
    }

    // ================================================================== requests

    /**
     * One request: method, host and path of the app's URL, and its parameters taken from the
     * query string, a form body and the top level of a JSON object body (earlier sources win;
     * every value is kept as a string, a JSON value as its JSON text).
     */
    public static final class Request {
        public final String method;
        /** The full URL as the app wrote it (absolute), e.g. http://feed.example/lizhi/api/... */
        public final String url;
        /** Lower case, without port. */
        public final String host;
        /** Decoded path, e.g. /lizhi/api/zhwnl/v3.4/daily */
        public final String path;
        final List<String> segments;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, String> pathParams = new LinkedHashMap<String, String>();
        private final Map<String, List<String>> headers;
        private final String body;
        private final JsonElement json;
        private final WebStandIn server;

        Request(WebStandIn server, HttpExchange exchange) throws IOException {
            this.server = server;
            method = exchange.getRequestMethod().toUpperCase();
            headers = exchange.getRequestHeaders();
            URI uri = exchange.getRequestURI();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String h = uri.getHost() != null ? uri.getHost() : (hostHeader != null ? hostHeader : "");
            host = stripPort(h.toLowerCase());
            String rawPath = uri.getRawPath() == null ? "/" : uri.getRawPath();
            path = decode(rawPath);
            List<String> segs = new ArrayList<String>();
            for (String p : splitPath(rawPath)) {
                segs.add(decode(p));
            }
            segments = segs;
            url = uri.getHost() != null ? uri.toString()
                    : "http://" + (hostHeader == null ? "" : hostHeader) + uri.toString();
            addQuery(uri.getRawQuery());
            body = new String(readAll(exchange.getRequestBody()), charsetOf(headers.get("Content-type")));
            String type = first(headers.get("Content-type"));
            type = type == null ? "" : type.toLowerCase();
            String trimmed = body.trim();
            JsonElement parsed = null;
            if (type.contains("json") || trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    parsed = JsonParser.parseString(trimmed);
                } catch (RuntimeException e) {
                    parsed = null;
                }
            }
            json = parsed;
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    String s = v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                    add(e.getKey(), s);
                }
            } else if (json == null && trimmed.length() > 0 && (type.contains("form") || trimmed.contains("="))) {
                addQuery(trimmed);
            }
        }

        private void addQuery(String raw) {
            if (raw == null || raw.length() == 0) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                add(k, v);
            }
        }

        private void add(String key, String value) {
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }

        /** The first value of a parameter, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The first value, or def when missing or empty. */
        public String param(String name, String def) {
            String v = param(name);
            return v == null || v.length() == 0 ? def : v;
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
        }

        /** Every parameter with its first value. */
        public Map<String, String> paramMap() {
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                m.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            return m;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public long longParam(String name, long def) {
            try {
                return Long.parseLong(param(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A hole of the route template: {name}, or p1, p2... for %1$s, %2$s; "rest" for *. */
        public String pathParam(String name) {
            return pathParams.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return first(e.getValue());
                }
            }
            return null;
        }

        public String body() {
            return body;
        }

        /** The body parsed as JSON, or null when it is not JSON. */
        public JsonElement json() {
            return json;
        }

        /** The body as a JSON object, or an empty object. */
        public JsonObject jsonObject() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        /**
         * The user the request is for: the "uid" parameter, else the user an access token
         * ("acctk") was given to (Users.bindToken), else "".
         */
        public String uid() {
            String uid = param("uid", "");
            if (uid.length() == 0) {
                String token = param("acctk", "");
                if (token.length() > 0) {
                    uid = server.users().uidForToken(token);
                }
            }
            return uid == null ? "" : uid;
        }

        /**
         * The key of the caller's own data: the uid, else "device:" + the device parameter
         * ("device", "devid"), else "anonymous".
         */
        public String userKey() {
            String uid = uid();
            if (uid.length() > 0) {
                return uid;
            }
            String device = param("device", param("devid", ""));
            return device.length() > 0 ? "device:" + device : "anonymous";
        }

        /** The caller's own data on the server (UserData of userKey()). */
        public UserData user() {
            return server.users().user(userKey());
        }

        @Override
        public String toString() {
            return method + " " + url + (body.length() > 0 ? " body=" + body : "");
        }
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Charset charsetOf(List<String> contentTypes) {
        String type = first(contentTypes);
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).trim());
                    } catch (RuntimeException e) {
                        return UTF_8;
                    }
                }
            }
        }
        return UTF_8;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ================================================================== per-user data and ids

    public Users users() {
        return users;
    }

    /** A new id, unique for this server (increasing, from 100001). */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** The data the server keeps per user (uid), plus which access token belongs to which uid. */
    public static final class Users {
        private final Map<String, UserData> users = new ConcurrentHashMap<String, UserData>();
        private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

        /** The user's data, created empty on first use. */
        public UserData user(String uid) {
            String key = uid == null ? "" : uid;
            UserData data = users.get(key);
            if (data == null) {
                synchronized (users) {
                    data = users.get(key);
                    if (data == null) {
                        data = new UserData(key);
                        users.put(key, data);
                    }
                }
            }
            return data;
        }

        public boolean exists(String uid) {
            return uid != null && users.containsKey(uid);
        }

        /** Every uid with data, in no particular order. */
        public List<String> uids() {
            return new ArrayList<String>(users.keySet());
        }

        public void bindToken(String token, String uid) {
            tokens.put(token, uid);
        }

        public void unbindToken(String token) {
            tokens.remove(token);
        }

        /** The uid a token was given to, or "". */
        public String uidForToken(String token) {
            String uid = token == null ? null : tokens.get(token);
            return uid == null ? "" : uid;
        }
    }

    /**
     * One user's data: named JSON objects and named lists, made on first use. Callers mutating
     * them from handlers (which run on several threads) synchronize on this UserData.
     */
    public static final class UserData {
        public final String uid;
        private final Map<String, JsonObject> objects = new LinkedHashMap<String, JsonObject>();
        private final Map<String, List<JsonObject>> lists = new LinkedHashMap<String, List<JsonObject>>();

        UserData(String uid) {
            this.uid = uid;
        }

        public synchronized JsonObject object(String name) {
            JsonObject o = objects.get(name);
            if (o == null) {
                o = new JsonObject();
                objects.put(name, o);
            }
            return o;
        }

        public synchronized List<JsonObject> list(String name) {
            List<JsonObject> l = lists.get(name);
            if (l == null) {
                l = new ArrayList<JsonObject>();
                lists.put(name, l);
            }
            return l;
        }
    }

    // ================================================================== data files

    /** The folder of the data files, or null when only the class path has them. */
    public static File dataDir() {
        String dir = System.getProperty("standin.data.dir");
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        File f = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        for (int i = 0; i < 4 && f != null; i++, f = f.getParentFile()) {
            File candidate = new File(f, "stubs/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return null;
    }

    /** A data file's text, or null when there is no such file. */
    public static String dataText(String name) {
        try {
            File dir = dataDir();
            if (dir != null) {
                File file = new File(dir, name);
                if (file.isFile()) {
                    return new String(readAll(new FileInputStream(file)), UTF_8);
                }
            }
            InputStream in = WebStandIn.class.getResourceAsStream("/standin/data/" + name);
            return in == null ? null : new String(readAll(in), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("web stand-in: cannot read data file " + name + ": " + e, e);
        }
    }

    /** A JSON data file, parsed; a missing file is an error (the seed data is part of stubs/). */
    public static JsonElement data(String name) {
        String text = dataText(name);
        if (text == null) {
            throw new IllegalStateException("web stand-in: data file stubs/data/" + name + " not found");
        }
        return JsonParser.parseString(text);
    }

    /** A deep copy of a JSON value, for handing out seed data without sharing it. */
    public static <T extends JsonElement> T copy(T element) {
        @SuppressWarnings("unchecked")
        T c = (T) element.deepCopy();
        return c;
    }

    // ================================================================== JSON helpers

    /** {"status":1000,"desc":"ok","data":data} (data may be any JSON value or Gson-able object). */
    public static JsonObject ok(Object data) {
        JsonObject o = status(1000, "ok");
        o.add("data", data == null ? new JsonObject()
                : data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    /** {"status":code,"desc":desc}. */
    public static JsonObject status(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code);
        o.addProperty("desc", desc);
        return o;
    }

    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add(String.valueOf(keyValues[i]), v == null ? null
                    : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    public static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    /** A string field of an object, or def. */
    public static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A string value as JSON: an object or array when the text parses as one, else a string. */
    public static JsonElement jsonOrString(String text) {
        if (text != null) {
            String t = text.trim();
            if (t.startsWith("{") || t.startsWith("[")) {
                try {
                    return JsonParser.parseString(t);
                } catch (RuntimeException e) {
                    // not JSON after all
                }
            }
        }
        return new JsonPrimitive(text == null ? "" : text);
    }

    /** One page of a list. Pages count from 1; a page number below 1 reads as 1. */
    public static final class Page<T> {
        public final List<T> items;
        public final int page;
        public final int size;
        public final int total;
        public final int totalPages;
        public final boolean hasMore;

        private Page(List<T> all, int page, int size) {
            this.size = size < 1 ? 1 : size;
            this.page = page < 1 ? 1 : page;
            this.total = all.size();
            this.totalPages = (total + this.size - 1) / this.size;
            int from = Math.min(total, (this.page - 1) * this.size);
            int to = Math.min(total, from + this.size);
            this.items = new ArrayList<T>(all.subList(from, to));
            this.hasMore = to < total;
        }

        public static <T> Page<T> of(List<T> all, int page, int size) {
            return new Page<T>(all, page, size);
        }
    }
}
