/*
 * Serves a directory over HTTP on the loopback interface. HTML, CSS and JS files are sent as
 * bytes, and ZPE page files are run through ZENWebParser. Each request in handle goes through a
 * method check, path normalisation, a check that the path stays inside the document root, and a
 * directory index lookup, then goes to a root router, a page execution or a static send. A root
 * router is an executable index page in the document root that declares routes, cached under the
 * instance lock by file, modification time and size. When one exists it takes every request for an
 * executable page or a missing file. Query, POST body, headers and server data reach scripts as
 * @@-prefixed variables, and the headers, cookies and status the parser collects shape the reply.
 */
package solnotra.zpe.zen;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.routing.ZPEWebRouteMatch;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompilation;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompiler;
import solnotra.zpe.zen.routing.ZPEWebRouteTable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server for a directory of ZPE web pages during development.
 *
 * <p>The server maps "/" onto a configured document root. .ywp, .yep, .yex and
 * .zex files are parsed and executed by ZPE. Other supported files are served
 * as-is. This is a development server bound to the loopback address.</p>
 */
public final class ZPEDevelopmentWebServer implements AutoCloseable {

    /**
     * Port callers may pass to start; the server binds whatever port it is actually given.
     */
    public static final int DEFAULT_PORT = 8080;

    /**
     * Ten MiB cap on a POST body; readPost reads one byte past it to detect an oversized body.
     */
    private static final long MAX_REQUEST_BODY = 10L * 1024L * 1024L;
        /**
         * Lower-case extensions that may be served at all; extension() lower-cases names, so
         * PAGE.HTML matches. The last four are executed rather than sent as bytes.
         */
        private static final Set<String> ALLOWED_EXTENSIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "html", "htm", "css", "js",
            "ywp", "yep", "yex", "zex"
        )));
    /**
     * Order decides which index wins: a directory holding both index.html and index.ywp serves
     * index.ywp.
     */
    private static final List<String> INDEX_FILES = Arrays.asList(
        "index.ywp", "index.yep", "index.zex", "index.yex", "index.html", "index.htm"
    );

    /**
     * Real path of the root, resolved once so the containment checks in resolveSafely compare
     * canonical paths.
     */
    private final Path documentRoot;
    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * Together with the next four fields, this caches the root router; they are read and written
     * only inside synchronized loadRootRouter.
     */
    private Path cachedRouterFile;
    private long cachedRouterModified = -1;
    private long cachedRouterSize = -1;
    private RouterPage cachedRouter;
    /**
     * When true, each request that passes the method check logs its method and path to standard
     * output.
     */
    private boolean verbose;
    /**
     * Separates "not yet checked" from a cached null router, which means the index page exists but
     * declares no routes.
     */
    private boolean routerCacheInitialised;
    /**
     * Rejects a null or non-directory root before binding; the server is created and bound here
     * but does not accept requests until start.
     */
    private ZPEDevelopmentWebServer(final Path documentRoot, final int port, final boolean verbose) throws IOException {
        if (documentRoot == null || !Files.isDirectory(documentRoot)) {
            throw new IOException("The ZPE web server directory does not exist or is not a directory.");
        }

        this.verbose = verbose;
        this.documentRoot = documentRoot.toRealPath();
        // Backlog 0 leaves the queue length to the system default; port 0 lets the OS pick a free
        // port, which getPort then reports.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The cached pool adds threads as concurrent requests need them; daemon threads do not
        // keep the JVM alive.
        this.executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "ZPE development web server");
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(executor);
        // A single context on "/" sends every path to handle.
        this.server.createContext("/", this::handle);
    }

    public static ZPEDevelopmentWebServer start(final Path documentRoot, final int port, final boolean verbose) throws IOException {
        final ZPEDevelopmentWebServer webServer = new ZPEDevelopmentWebServer(documentRoot, port, verbose);
        webServer.server.start();
        return webServer;
    }

    /**
     * Blocks forever on a latch nobody counts down, so only interruption or JVM shutdown ends it;
     * the shutdown hook closes the server on Ctrl+C.
     */
    public static void startAndWait(final Path documentRoot, final int port, final boolean verbose) throws IOException, InterruptedException {
        final ZPEDevelopmentWebServer webServer = start(documentRoot, port, verbose);
        Runtime.getRuntime().addShutdownHook(new Thread(webServer::close));
        System.out.println("ZPE development web server running at http://localhost:" + webServer.getPort() + "/");
        System.out.println("Document root: " + webServer.getDocumentRoot());
        System.out.println("Press Ctrl+C to stop.");
        new CountDownLatch(1).await();
    }

    /**
     * Reads the bound address, so the OS-chosen port is returned when 0 was requested.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public Path getDocumentRoot() {
        return documentRoot;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            // Upper-casing lets a lower-case "get" pass the check.
            final String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD, POST");
                sendText(exchange, 405, "Method Not Allowed", "text/plain; charset=utf-8");
                return;
            }

            final String requestPath = normaliseRequestPath(exchange.getRequestURI().getPath());
            if (verbose) {
                System.out.println(method + " " + requestPath);
            }
            // Null means the path escapes the document root, directly or through a symlink.
            Path requested = resolveSafely(requestPath);
            if (requested == null) {
                sendText(exchange, 403, "Forbidden", "text/plain; charset=utf-8");
                return;
            }

            // A directory without an index becomes null and then falls through to the router or a
            // 404.
            if (Files.isDirectory(requested)) {
                requested = findIndex(requested);
            }

            // Looked up on every request so edits to the index page are picked up; the cache keeps
            // an unchanged file from being reparsed.
            final RouterPage router = loadRootRouter();
            if (requested == null || !Files.isRegularFile(requested)) {
                if (router != null) {
                    executeRouter(exchange, router, method, requestPath);
                } else {
                    sendText(exchange, 404, "Not Found", "text/plain; charset=utf-8");
                }
                return;
            }
            // An existing file with another extension, such as notes.txt, gets 403 rather than
            // 404.
            if (!isAllowed(requested)) {
                sendText(exchange, 403, "This file type is not served by ZPE.", "text/plain; charset=utf-8");
                return;
            }

            if (isExecutablePage(requested)) {
                // With a router present, the router decides by request path; the requested page
                // file itself is not run directly.
                if (router != null) {
                    executeRouter(exchange, router, method, requestPath);
                } else {
                    executePage(exchange, requested, method);
                }
            } else {
                serveStatic(exchange, requested);
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
            if (exchange.getResponseCode() < 0) {
                sendText(exchange, 500, "ZPE could not execute this web page.", "text/plain; charset=utf-8");
            }
        } finally {
            // Closing in finally releases the exchange on every path, including early returns and
            // errors.
            exchange.close();
        }
    }

    /**
     * Reads the whole file into memory; no-store stops browsers caching it during development.
     */
    private void serveStatic(final HttpExchange exchange, final Path file) throws IOException {
        final byte[] content = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, 200, content);
    }

    /**
     * A new parser per request carries the user-defined permission level. .ywp source is parsed
     * from text; the other executable extensions are loaded as compiled YASSExecutablePage
     * structures.
     */
    private void executePage(final HttpExchange exchange, final Path file, final String method) throws Exception {
        final ZENWebParser parser = new ZENWebParser(ZPEInstance.getUserDefinedPermissionLevelProperty());
        parser.setWebPageContext(documentRoot, file);
        final Map<String, ZPEType> variables = requestVariables(exchange, method);
        setScriptPath(file);

        final String extension = extension(file);
        final String result;
        if (extension.equals("ywp")) {
            final String source = FileHelperFunctions.readFileAsString(file.toString(), "utf-8");
            result = parser.parse(source, variables);
        } else {
            final YASSExecutablePage page = YASSExecutablePage.load(file.toString());
            result = parser.runCompiledWebpage(page.getStructure(), variables);
        }
        sendDynamic(exchange, parser, 200, result);
    }

    /**
     * With no match, a path that other methods do match gets 405 plus Allow. For example, POST
     * /users when only GET is declared yields Allow: GET; a path no route knows gets 404.
     */
    private void executeRouter(final HttpExchange exchange, final RouterPage page, final String method, final String requestPath) throws Exception {
        // HEAD requests are matched against GET routes
        final String matchingMethod = method.equals("HEAD") ? "GET" : method;
        final Optional<ZPEWebRouteMatch> match = page.routes.match(matchingMethod, requestPath);
        if (!match.isPresent()) {
            final Set<String> allowed = page.routes.allowedMethods(requestPath);
            if (!allowed.isEmpty()) {
                exchange.getResponseHeaders().set("Allow", String.join(", ", allowed));
                sendText(exchange, 405, "Method Not Allowed", "text/plain; charset=utf-8");
            } else {
                sendText(exchange, 404, "Not Found", "text/plain; charset=utf-8");
            }
            return;
        }

        setScriptPath(page.file);
        final ZENWebParser parser = new ZENWebParser(ZPEInstance.getUserDefinedPermissionLevelProperty());
        parser.setWebPageContext(documentRoot, page.file);

        // Routes match on matchingMethod, but requestVariables receives the original method, so a
        // HEAD request shows REQUEST_METHOD HEAD and send drops the body.
        final String result = parser.runCompiledRoute(page.structure, match.get(), matchingMethod, requestPath, requestVariables(exchange, method));
        sendDynamic(exchange, parser, 200, result);
    }

    /**
     * The first index page that exists, in this order, decides the result even when it declares no
     * routes. An index.ywp without routing beside a routed index.yex gives no router, and the null
     * is cached.
     */
    private synchronized RouterPage loadRootRouter() throws Exception {
        for (final String indexName : Arrays.asList("index.ywp", "index.yep", "index.zex", "index.yex")) {
            final Path index = documentRoot.resolve(indexName);
            if (!Files.isRegularFile(index)) {
                continue;
            }

            final long modified = Files.getLastModifiedTime(index).toMillis();
            final long size = Files.size(index);
            // A hit needs the same file and both modification time and size unchanged; otherwise
            // the file is recompiled.
            if (routerCacheInitialised && index.equals(cachedRouterFile) && modified == cachedRouterModified && size == cachedRouterSize) {
                return cachedRouter;
            }

            final RouterPage loaded;
            if (indexName.endsWith(".ywp")) {
                final String source = FileHelperFunctions.readFileAsString(index.toString(), "utf-8");
                final ZPEWebRouteSourceCompilation compilation = ZPEWebRouteSourceCompiler.compile(source);
                if (compilation.isRouterEnabled()) {
                    final ZENWebParser parser = new ZENWebParser(ZPEInstance.getUserDefinedPermissionLevelProperty());
                    loaded = new RouterPage(index, parser.parseToIAST(compilation.getExecutableSource()), compilation.getRouteTable());
                } else {
                    loaded = null;
                }
            } else {
                final YASSExecutablePage compiled = YASSExecutablePage.load(index.toString());
                loaded = compiled.isRoutingEnabled() ? new RouterPage(index, compiled.getStructure(), compiled.getRouteTable()) : null;
            }

            cachedRouterFile = index;
            cachedRouterModified = modified;
            cachedRouterSize = size;
            cachedRouter = loaded;
            routerCacheInitialised = true;
            return loaded;
        }

        // With no executable index the loop runs again on every call, so a newly added index.ywp
        // is found on the next request.
        cachedRouterFile = null;
        cachedRouter = null;
        routerCacheInitialised = true;
        return null;
    }

    private Map<String, ZPEType> requestVariables(final HttpExchange exchange, final String method) throws IOException {
        final Map<String, ZPEType> variables = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        variables.put("@@GET", ZPEHelperFunctions.queryToMap(query == null ? "" : query));
        variables.put("@@POST", readPost(exchange, method));
        variables.put("@@SESSION", new ZPEMap());

        final ZPEMap serverData = new ZPEMap();
        serverData.put("DOCUMENT_ROOT", new ZPEString(documentRoot.toString()));
        serverData.put("REQUEST_METHOD", new ZPEString(method));
        serverData.put("REQUEST_PATH", new ZPEString(exchange.getRequestURI().getPath()));
        variables.put("@@SERVER", serverData);

        final ZPEMap requestHeaders = new ZPEMap();
        for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            requestHeaders.put(header.getKey(), new ZPEString(String.join(", ", header.getValue())));
        }
        variables.put("@@REQUEST_HEADERS", requestHeaders);
        return variables;
    }

    /**
     * Non-POST requests get an empty map. The body is decoded as UTF-8 and parsed like a query
     * string, whatever its content type.
     */
    private ZPEMap readPost(final HttpExchange exchange, final String method) throws IOException {
        if (!method.equals("POST")) {
            return new ZPEMap();
        }

        // Reading at most MAX+1 bytes bounds memory; exactly 10 MiB passes, and one byte more
        // throws, which handle turns into a 500.
        final byte[] body = exchange.getRequestBody().readNBytes((int) (MAX_REQUEST_BODY + 1L));
        if (body.length > MAX_REQUEST_BODY) {
            throw new IOException("Request body is too large.");
        }
        return ZPEHelperFunctions.queryToMap(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Parser headers are added rather than set, so repeated values survive. Cookies go out as bare
     * name=value Set-Cookie lines, and HTML is the fallback content type. Cache-Control is always
     * forced to no-store, and the status falls back to defaultStatus unless the script chose one.
     */
    private void sendDynamic(final HttpExchange exchange, final ZENWebParser parser, final int defaultStatus, final String result) throws IOException {
        final Headers headers = exchange.getResponseHeaders();
        for (final Map.Entry<String, List<String>> header : parser.getResponseHeaders().entrySet()) {
            for (final String value : header.getValue()) {
                headers.add(header.getKey(), value);
            }
        }
        for (final Map.Entry<String, String> cookie : parser.getCookies().entrySet()) {
            headers.add("Set-Cookie", cookie.getKey() + "=" + cookie.getValue());
        }
        if (!headers.containsKey("Content-Type")) {
            headers.set("Content-Type", "text/html; charset=utf-8");
        }
        headers.set("Cache-Control", "no-store");
        send(exchange, parser.getResponseStatus(defaultStatus), result.getBytes(StandardCharsets.UTF_8));
    }

    private void sendText(final HttpExchange exchange, final int status, final String text, final String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For HEAD the length is set by hand and -1 tells HttpServer no body follows; the method is
     * rechecked here because HEAD is mapped to GET only for route matching.
     */
    private void send(final HttpExchange exchange, final int status, final byte[] content) throws IOException {
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }

        exchange.sendResponseHeaders(status, content.length);
        exchange.getResponseBody().write(content);
    }

    /**
     * Dropping the leading slash makes resolve treat the path as relative, and normalize folds
     * "..", so "/../secret" lands outside the root and returns null. Existing paths are rechecked
     * as real paths to catch symlinks leading out. Missing paths come back unresolved for the
     * router or a 404.
     */
    private Path resolveSafely(final String requestPath) {
        final String relative = requestPath.startsWith("/") ? requestPath.substring(1) : requestPath;
        final Path resolved = documentRoot.resolve(relative).normalize();
        if (!resolved.startsWith(documentRoot)) {
            return null;
        }
        if (Files.exists(resolved)) {
            try {
                final Path real = resolved.toRealPath();
                return real.startsWith(documentRoot) ? real : null;
            } catch (final IOException exception) {
                return null;
            }
        }
        return resolved;
    }

    /**
     * Returns the first regular index file in INDEX_FILES order, or null when none exists.
     */
    private Path findIndex(final Path directory) {
        for (final String index : INDEX_FILES) {
            final Path candidate = directory.resolve(index);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A null or empty path becomes "/", and a path without a leading slash gets one.
     */
    private static String normaliseRequestPath(final String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private static boolean isAllowed(final Path file) {
        return ALLOWED_EXTENSIONS.contains(extension(file));
    }

    private static boolean isExecutablePage(final Path file) {
        final String extension = extension(file);
        return extension.equals("ywp") || extension.equals("yep") || extension.equals("yex") || extension.equals("zex");
    }

    /**
     * Takes text after the last dot: "a.tar.gz" gives "gz", ".htaccess" gives "htaccess", and a
     * name without a dot gives "".
     */
    private static String extension(final Path file) {
        final String name = file.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentType(final Path file) {
        return switch (extension(file)) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    private static void setScriptPath(final Path file) {
        ZPEInstance.setScriptPath(file.toFile());
    }

    /**
     * stop(0) returns without waiting for open exchanges, and shutdownNow interrupts worker
     * threads.
     */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Bundles the router index file with its parsed structure and route table, as stored in the
     * cache.
     */
    private static final class RouterPage {

        private final Path file;
        private final IAST structure;
        private final ZPEWebRouteTable routes;

        private RouterPage(final Path file, final IAST structure, final ZPEWebRouteTable routes) {
            this.file = file;
            this.structure = structure;
            this.routes = routes;
        }
    }
}
