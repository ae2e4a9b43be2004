/*
 * Serves .ywp and .yep pages. Each request builds the script variables (server data, headers,
 * query, body and session), then either dispatches through a route table compiled from the root's
 * index page or runs the requested file directly. The parser's headers, cookies and status are
 * then packed into a VelocityHandlerData. handleStreaming calls handle and writes the result as a
 * raw HTTP/1.1 response. Sessions are held per instance in a map keyed by cookie value. Compiled
 * routers are shared by all instances in a static cache keyed by index page path.
 */
import solnotra.helpers.FileHelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.velocity.core.VelocityWebServer;
import solnotra.vws.VelocityHandlerData;
import solnotra.vws.VelocityRequestHandler;
import solnotra.vws.VelocityServerRequest;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zen.routing.ZPEWebRouteCompiler;
import solnotra.zpe.zen.routing.ZPEWebRouteMatch;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompilation;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompiler;
import solnotra.zpe.zen.routing.ZPEWebRouteTable;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VelocityWebServerModule implements VelocityRequestHandler {

    /**
     * Sessions live only in memory, keyed by the cookie value; expired ones are removed whenever a
     * new session is created.
     */
    Map<String, ZPESession> sessions = new ConcurrentHashMap<>();
    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000, which fits in int before
     * widening to long.
     */
    private static final long SESSION_TIMEOUT = 1000 * 60 * 30;
    /**
     * Holds one entry per index page path. An entry is reused only while the file's modification
     * time and size both match what was recorded.
     */
    private static final Map<String, CachedRouter> ROUTER_CACHE = new ConcurrentHashMap<>();

    /**
     * A fresh parser is built for each request. Any exception in variable setup, routing or
     * rendering is turned into a 500 carrying the exception message and no page output.
     */
    @Override
    public VelocityHandlerData handle(VelocityServerRequest request, Map<String, String> mainProperties, String documentRoot, VelocityWebServer server) {
        try {
            VelocityHandlerData result = new VelocityHandlerData();
            ZENWebParser zenWebParser = new ZENWebParser(5);
            zenWebParser.setWebPageContext(Path.of(documentRoot), Path.of(request.getFile()));
            HashMap<String, ZPEType> variables = new HashMap<>();
            ZPEMap $_SERVER = new ZPEMap();
            $_SERVER.put("REMOTE_ADDRESS", request.getRemoteAddress());
            $_SERVER.put("SCRIPT", request.getFile());
            $_SERVER.put("SERVER_SOFTWARE", "VWS");
            $_SERVER.put("VELOCITY_MAJOR_VERSION", server.getServerMajorVersion());
            $_SERVER.put("VELOCITY_MINOR_VERSION", server.getServerMinorVersion());
            $_SERVER.put("VELOCITY_BUILD_NUMBER", server.getServerBuildNumber());
            $_SERVER.put("VELOCITY_BUILD_DATE", server.getServerBuildDate());
            $_SERVER.put("VELOCITY_BUILD_TIME", server.getServerBuildTime());
            $_SERVER.put("VELOCITY_VERSION_NAME", server.getVersionName());
            $_SERVER.put("DOCUMENT_ROOT", documentRoot);
            // Method and path are normalised the same way routing normalises them, so scripts see
            // the values the route table matched against.
            $_SERVER.put("REQUEST_METHOD", normaliseMethod(request.getRequestType()));
            $_SERVER.put("REQUEST_PATH", normaliseRequestPath(request.getRequestPath()));
            variables.put("@@SERVER", $_SERVER);
            ZPEMap $_HEADERS = new ZPEMap();
            request.getHeaders().forEach($_HEADERS::put);
            variables.put("@@REQUEST_HEADERS", $_HEADERS);
            ZPEMap $_GET = ZPEHelperFunctions.queryToMap(request.getQueryString());
            variables.put("@@GET", $_GET);
            // Only a body whose Content-Type begins with application/json, e.g. "application/json;
            // charset=utf-8", is JSON-decoded, with the raw text also kept. Any other body is
            // parsed like a query string.
            String ct = request.getHeaders().getOrDefault("Content-Type", "");
            if (ct.startsWith("application/json")) {
                variables.put("@@POST_RAW", new ZPEString(request.getPOSTString()));
                variables.put("@@POST", ZenithJSONParser.json_decode(request.getPOSTString()));
            } else {
                variables.put("@@POST", ZPEHelperFunctions.queryToMap(request.getPOSTString()));
            }
            String sessionID = null;
            boolean newSession = false;
            if (request.getCookies().containsKey("ZPESESSIONID")) {
                sessionID = request.getCookies().get("ZPESESSIONID");
            }
            // A new session is made when the cookie is absent, empty or unknown to this instance.
            // Expired sessions are pruned only at this point, by dropping any whose lastAccessed +
            // SESSION_TIMEOUT is before now.
            if (sessionID == null || sessionID.isEmpty() || !sessions.containsKey(sessionID)) {
                long now = System.currentTimeMillis();
                sessions.values().removeIf(s -> s.lastAccessed + SESSION_TIMEOUT < now);
                sessionID = UUID.randomUUID().toString();
                ZPESession session = new ZPESession();
                session.id = sessionID;
                session.lastAccessed = System.currentTimeMillis();
                sessions.put(sessionID, session);
                newSession = true;
            }
            // A known session past its timeout keeps its id but gets empty data. The check runs
            // before lastAccessed is refreshed, so it still sees the old timestamp.
            if (sessions.get(sessionID).lastAccessed + SESSION_TIMEOUT < System.currentTimeMillis()) {
                sessions.get(sessionID).data = new ZPEMap();
            }
            // The stored map is handed to the script, and it is replaced later by whatever session
            // the parser returns.
            ZPEMap $_SESSION = sessions.get(sessionID).data;
            sessions.get(sessionID).lastAccessed = System.currentTimeMillis();
            variables.put("@@SESSION", $_SESSION);
            int responseStatus = 200;
            List<VelocityHandlerData.Header> routingHeaders = new ArrayList<>();
            CachedRouter router = loadRootRouter(documentRoot);
            String output;
            if (router.routerEnabled) {
                String method = normaliseMethod(request.getRequestType());
                String requestPath = normaliseRequestPath(request.getRequestPath());
                // A HEAD request with no HEAD route falls back to the GET route for the same path.
                java.util.Optional<ZPEWebRouteMatch> route = router.routeTable.match(method, requestPath);
                if (!route.isPresent() && "HEAD".equals(method)) {
                    route = router.routeTable.match("GET", requestPath);
                }
                if (!route.isPresent()) {
                    // An empty set means no method is routed for this path, giving 404. Otherwise
                    // the answer is 405 with an Allow header such as "GET, POST".
                    Set<String> allowed = router.routeTable.allowedMethods(requestPath);
                    if (allowed.isEmpty()) {
                        output = "No route matches " + method + " " + requestPath;
                        responseStatus = 404;
                    } else {
                        output = "Method " + method + " is not allowed for " + requestPath;
                        responseStatus = 405;
                        routingHeaders.add(new VelocityHandlerData.Header("Allow", String.join(", ", allowed)));
                    }
                } else {
                    output = zenWebParser.runCompiledRoute(router.structure, route.get(), method, requestPath, variables);
                }
            } else if (isMissingPathForward(request, documentRoot)) {
                output = "The requested file could not be found.";
                responseStatus = 404;
            } else {
                if (request.getFile().toLowerCase(Locale.ROOT).endsWith(".yep")) {
                    // A .yep file is run as a compiled executable page; any other file is parsed
                    // as source text.
                    output = zenWebParser.runCompiledWebpage(YASSExecutablePage.load(request.getFile()).getStructure(), variables);
                } else {
                    String content = FileHelperFunctions.readFileAsString(request.getFile(), "utf-8");
                    output = zenWebParser.parse(content, variables);
                }
            }
            // Page headers come first, then routing headers. A default Content-Type is added only
            // when neither set one, with names compared case-insensitively.
            List<VelocityHandlerData.Header> headers = zenWebParser.getHeaders();
            headers.addAll(routingHeaders);
            if (!containsHeader(headers, "Content-Type")) {
                headers.add(new VelocityHandlerData.Header("Content-Type", "text/html; charset=utf-8"));
            }
            headers.add(new VelocityHandlerData.Header("Powered-By", "ZPE/YASS 1.14.10 build " + ZPE.getBuildVersion() + " (" + ZPE.getVersionName() + ") © R Hale October 2026"));
            HashMap<String, String> cookiesout = zenWebParser.getCookies();
            // The session cookie is sent only when the session was just created; clients with a
            // valid one keep sending it.
            if (newSession) {
                cookiesout.put("ZPESESSIONID", sessionID);
            }
            // The parser receives the status chosen here (200, 404 or 405), and its result is the
            // status sent.
            result.setStatus(zenWebParser.getResponseStatus(responseStatus));
            result.setHeaders(headers);
            result.setContent(output);
            result.setCookies(cookiesout);
            ZPESession session = sessions.get(sessionID);
            // Saves the session the page ended with, so changes carry into the next request with
            // this cookie.
            session.data = zenWebParser.getSession();
            return result;
        } catch (Exception ex) {
            VelocityHandlerData fail = new VelocityHandlerData();
            fail.setStatus(500);
            fail.setErrorMessage(ex.getMessage());
            return fail;
        }
    }

    /**
     * Null headers and null names are skipped, and names match ignoring case.
     */
    private static boolean containsHeader(List<VelocityHandlerData.Header> headers, String wanted) {
        for (VelocityHandlerData.Header header : headers) {
            if (header != null && header.getName() != null && wanted.equalsIgnoreCase(header.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank input defaults to GET. Otherwise the value is trimmed and upper-cased, e.g. " post "
     * becomes "POST".
     */
    private static String normaliseMethod(String method) {
        if (method == null || method.trim().isEmpty()) {
            return "GET";
        }
        return method.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Drops any query part and forces a leading slash, e.g. "users/5?x=1" becomes "/users/5". Null
     * or blank input gives "/".
     */
    private static String normaliseRequestPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "/";
        }
        String value = path.trim();
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        if (!value.startsWith("/")) {
            return "/" + value;
        }
        return value;
    }

    private static boolean isMissingPathForward(VelocityServerRequest request, String documentRoot) {
        String requestPath = request.getRequestPath();
        if (requestPath == null || requestPath.trim().isEmpty()) {
            return false;
        }
        try {
            // Leading slashes are stripped so resolve treats the path as relative to the root,
            // e.g. "/a/b" gives root/a/b.
            String relative = normaliseRequestPath(requestPath).replaceFirst("^/+", "");
            Path root = Paths.get(documentRoot).toAbsolutePath().normalize();
            Path requested = root.resolve(relative).normalize();
            // A path that normalises outside the root is not reported as missing, and any
            // exception while building paths also yields false.
            return requested.startsWith(root) && !Files.exists(requested);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * index.yep is checked before index.ywp. With neither present, a disabled router is returned
     * and nothing is cached.
     */
    private static CachedRouter loadRootRouter(String documentRoot) throws Exception {
        Path root = Paths.get(documentRoot).toAbsolutePath().normalize();
        Path page = null;
        for (String candidate : new String[]{"index.yep", "index.ywp"}) {
            Path possible = root.resolve(candidate);
            if (Files.isRegularFile(possible)) {
                page = possible;
                break;
            }
        }
        if (page == null) {
            return CachedRouter.disabled();
        }

        File file = page.toFile();
        String key = page.toString();
        long modified = file.lastModified();
        long size = file.length();
        CachedRouter cached = ROUTER_CACHE.get(key);
        if (cached != null && cached.modified == modified && cached.size == size) {
            return cached;
        }

        CachedRouter loaded;
        // A .yep page supplies its precompiled route table and structure. A .ywp source is
        // compiled into a route table plus executable source, which is then parsed to an IAST.
        if (page.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".yep")) {
            YASSExecutablePage executable = YASSExecutablePage.load(page.toString());
            loaded = new CachedRouter(
                    modified,
                    size,
                    executable.isRoutingEnabled(),
                    executable.getRouteTable(),
                    executable.getStructure()
            );
        } else {
            String source = FileHelperFunctions.readFileAsString(page.toString(), "utf-8");
            ZPEWebRouteSourceCompilation compilation = ZPEWebRouteSourceCompiler.compile(source);
            ZENWebParser compiler = new ZENWebParser(5);
            loaded = new CachedRouter(
                    modified,
                    size,
                    compilation.isRouterEnabled(),
                    compilation.getRouteTable(),
                    compiler.parseToIAST(compilation.getExecutableSource())
            );
        }
        // Overwrites any stale entry for the same path.
        ROUTER_CACHE.put(key, loaded);
        return loaded;
    }

    /**
     * Snapshot of a compiled index page, with the modification time and size used to decide
     * whether it is stale.
     */
    private static final class CachedRouter {
        final long modified;
        final long size;
        final boolean routerEnabled;
        final ZPEWebRouteTable routeTable;
        final IAST structure;

        CachedRouter(long modified, long size, boolean routerEnabled, ZPEWebRouteTable routeTable, IAST structure) {
            this.modified = modified;
            this.size = size;
            this.routerEnabled = routerEnabled;
            this.routeTable = routeTable;
            this.structure = structure;
        }

        /**
         * Uses -1 markers and a null structure; the structure is never read because routerEnabled
         * is false.
         */
        static CachedRouter disabled() {
            return new CachedRouter(-1, -1, false, ZPEWebRouteCompiler.disabled(), null);
        }
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    /**
     * The status line and headers are written by hand from handle's result. If anything throws,
     * including writing to the stream, the stack trace is printed and false is returned.
     */
    @Override
    public boolean handleStreaming(VelocityServerRequest request,
            Map<String, String> mainProperties,
            String documentRoot,
            VelocityWebServer server,
            OutputStream out,
            boolean keepAlive) {
        try {
            VelocityHandlerData result = handle(request, mainProperties, documentRoot, server);

            int status = result.getStatus();
            // A status that was never set, or is zero or negative, is sent as 200.
            if (status <= 0) {
                status = 200;
            }

            StringBuilder response = new StringBuilder();
            response.append("HTTP/1.1 ")
                    .append(status)
                    .append(" ")
                    .append(statusText(status))
                    .append("\r\n");

            // These flags track whether the page supplied its own Content-Type or Connection, so
            // defaults are added only when it did not.
            boolean hasContentType = false;
            boolean hasConnection = false;

            if (result.getHeaders() != null) {
                for (VelocityHandlerData.Header h : result.getHeaders()) {
                    // Headers missing a name or value are dropped rather than written as partial
                    // lines.
                    if (h == null || h.getName() == null || h.getValue() == null) {
                        continue;
                    }
                    if (h.getName().equalsIgnoreCase("Content-Type")) {
                        hasContentType = true;
                    }
                    if (h.getName().equalsIgnoreCase("Connection")) {
                        hasConnection = true;
                    }
                    response.append(h.getName())
                            .append(": ")
                            .append(h.getValue())
                            .append("\r\n");
                }
            }

            if (!hasContentType) {
                response.append("Content-Type: text/html; charset=utf-8\r\n");
            }

            if (result.getCookies() != null) {
                for (String cookieName : result.getCookies().keySet()) {
                    // Every cookie gets Path=/, HttpOnly and SameSite=Lax, with the value written
                    // unencoded.
                    String value = cookieName + "=" + result.getCookies().get(cookieName) + "; Path=/; HttpOnly; SameSite=Lax";
                    response.append("Set-Cookie: ")
                            .append(value)
                            .append("\r\n");
                }
            }

            // Content-Length counts UTF-8 bytes, not characters: "é" is one char but two bytes.
            byte[] body = result.getContent() == null
                    ? new byte[0]
                    : result.getContent().getBytes(StandardCharsets.UTF_8);

            response.append("Content-Length: ")
                    .append(body.length)
                    .append("\r\n");

            // Unless the page set Connection itself, it reflects the caller's keepAlive flag.
            if (!hasConnection) {
                response.append("Connection: ")
                        .append(keepAlive ? "keep-alive" : "close")
                        .append("\r\n");
            }

            response.append("\r\n");

            out.write(response.toString().getBytes(StandardCharsets.UTF_8));

            // HEAD responses keep the headers, including the Content-Length of the unsent body,
            // but omit the body.
            if (!"HEAD".equalsIgnoreCase(request.getRequestType())) {
                out.write(body);
            }

            out.flush();
            return true;

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Codes not listed fall to the default, so 418 is sent as "HTTP/1.1 418 OK".
     */
    private String statusText(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 301:
                return "Moved Permanently";
            case 302:
                return "Found";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 500:
                return "Internal Server Error";
            default:
                return "OK";
        }
    }

    @Override
    public String[] getExtensions() {
        return new String[]{".ywp", ".yep"};
    }

    @Override
    public boolean load(Map<String, String> mainProperties) {
        System.out.println("Loaded ZPE Velocity Web Server Module");
        return true;
    }

    /**
     * Holds the script-visible data for one cookie id, plus the last time it was used, for expiry.
     */
    private static class ZPESession {

        ZPEMap data = new ZPEMap();
        String id;
        long lastAccessed;
    }

}
