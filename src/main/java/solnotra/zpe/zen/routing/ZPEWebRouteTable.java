package solnotra.zpe.zen.routing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The compiled routes of a page's root router, in match order (the order ZPEWebRouteCompiler
 * ranks them in). A request matches the first route whose method is its own or {@code *} and
 * whose segments fit the request path: a literal segment must be equal, a {@code {name}} segment
 * takes any one segment as the path parameter {@code name}.
 */
public class ZPEWebRouteTable {

    private final List<CompiledRoute> routes;

    /**
     * Creates a table of routes that are already in match order.
     *
     * @param routes the compiled routes; an empty list gives a table without routing
     */
    public ZPEWebRouteTable(List<? extends CompiledRoute> routes) {
        this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
    }

    /**
     * Finds the route for a request.
     *
     * @param method the request method, such as GET
     * @param path the request path; a query string and a trailing slash are ignored
     * @return the first matching route and its path parameters, or empty when none matches
     */
    public Optional<ZPEWebRouteMatch> match(String method, String path) {
        String wanted = method == null ? "GET" : method.trim().toUpperCase(Locale.ROOT);
        String[] parts = ZPEWebRouteCompiler.parts(ZPEWebRouteCompiler.normalisePath(path));
        for (CompiledRoute route : routes) {
            if (!route.method.equals("*") && !route.method.equals(wanted)) {
                continue;
            }
            Map<String, String> parameters = bind(route, parts);
            if (parameters != null) {
                return Optional.of(new ZPEWebRouteMatch(route.definition, parameters));
            }
        }
        return Optional.empty();
    }

    /**
     * The methods of the routes whose path fits, for the Allow header of a 405 reply. HEAD is
     * listed with GET, since the servers answer HEAD from the GET route.
     *
     * @param path the request path
     * @return the methods in alphabetical order; empty when no route has this path (a 404)
     */
    public Set<String> allowedMethods(String path) {
        String[] parts = ZPEWebRouteCompiler.parts(ZPEWebRouteCompiler.normalisePath(path));
        Set<String> allowed = new TreeSet<>();
        for (CompiledRoute route : routes) {
            if (bind(route, parts) != null) {
                allowed.add(route.method);
                if (route.method.equals("GET")) {
                    allowed.add("HEAD");
                }
            }
        }
        return allowed;
    }

    /**
     * Tells whether the table holds any route.
     */
    public boolean isRoutingEnabled() {
        return !routes.isEmpty();
    }

    /**
     * Writes the table into a compiled page: the number of routes, then per route its method,
     * path, structure name (a flag, then the name), function name and parameter names.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(routes.size());
        for (CompiledRoute route : routes) {
            ZPEWebRouteDefinition definition = route.definition;
            out.writeUTF(route.method);
            out.writeUTF(definition.getPath());
            out.writeBoolean(definition.getStructureName() != null);
            if (definition.getStructureName() != null) {
                out.writeUTF(definition.getStructureName());
            }
            out.writeUTF(definition.getFunctionName());
            out.writeInt(definition.getFunctionParameters().size());
            for (String parameter : definition.getFunctionParameters()) {
                out.writeUTF(parameter);
            }
        }
    }

    /**
     * Reads a table written by {@link #writeTo}, keeping its route order.
     */
    public static ZPEWebRouteTable readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid route count: " + count);
        }
        List<CompiledRoute> routes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String method = in.readUTF();
            String path = in.readUTF();
            String structure = in.readBoolean() ? in.readUTF() : null;
            String function = in.readUTF();
            int parameterCount = in.readInt();
            List<String> parameters = new ArrayList<>();
            for (int p = 0; p < parameterCount; p++) {
                parameters.add(in.readUTF());
            }
            ZPEWebRouteDefinition definition = new ZPEWebRouteDefinition(method, path, structure, function, parameters);
            routes.add(new CompiledRoute(definition, method,
                    ZPEWebRouteCompiler.parts(ZPEWebRouteCompiler.normalisePath(path))));
        }
        return new ZPEWebRouteTable(routes);
    }

    /**
     * The path parameters of a route for the request's segments, or null when the route's path
     * does not fit.
     */
    private static Map<String, String> bind(CompiledRoute route, String[] parts) {
        if (route.segments.length != parts.length) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String segment = route.segments[i];
            if (segment.startsWith("{") && segment.endsWith("}")) {
                parameters.put(segment.substring(1, segment.length() - 1), parts[i]);
            } else if (!segment.equals(parts[i])) {
                return null;
            }
        }
        return parameters;
    }

    /**
     * One route: its definition, its upper-case method (or {@code *}) and its path segments.
     */
    public static class CompiledRoute implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ZPEWebRouteDefinition definition;
        private final String method;
        /** The path split at each slash; the root has none. */
        public String[] segments;

        /**
         * Creates a route.
         *
         * @param definition the annotated function the route runs
         * @param method the upper-case HTTP method, or {@code *} for any
         * @param segments the normalised path split at each slash
         */
        public CompiledRoute(ZPEWebRouteDefinition definition, String method, String[] segments) {
            this.definition = definition;
            this.method = method;
            this.segments = segments;
        }
    }
}
