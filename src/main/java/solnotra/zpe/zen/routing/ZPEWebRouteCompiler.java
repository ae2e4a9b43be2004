/*
 * Checks each route definition and builds a route table ordered for matching. Each definition
 * passes several checks: its HTTP method must be in the allowed set, and it must name a function.
 * Each braced path parameter must be well formed, used once, and accepted by the function. The
 * method plus normalised path must be unique. Definitions that pass are wrapped with their
 * literal-segment count and sorted so that more specific paths come first. The package-level path
 * helpers are also used by the source compiler.
 */
package solnotra.zpe.zen.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Validates extracted route definitions and creates an ordered compiled route table.
 */
public final class ZPEWebRouteCompiler {

    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS", "*"
    ));

    private ZPEWebRouteCompiler() {
    }

    /**
     * Compiles all extracted declarations into one deterministic route table.
     *
     * @param declarations extracted function routes
     * @return ordered route table
     * @throws ZPEWebRouteCompileException when a route is invalid or duplicated
     */
    public static ZPEWebRouteTable compile(Collection<ZPEWebRouteDefinition> declarations)
            throws ZPEWebRouteCompileException {
        List<ZPEWebRouteTable.CompiledRoute> compiled = new ArrayList<>();
        Set<String> signatures = new HashSet<>();

        for (ZPEWebRouteDefinition definition : declarations) {
            // Trimming and uppercasing with Locale.ROOT lets " get" match GET whatever the default
            // locale is.
            String method = definition.getMethod().trim().toUpperCase(Locale.ROOT);
            if (!METHODS.contains(method)) {
                throw new ZPEWebRouteCompileException("Unsupported HTTP method `" + method + "`.");
            }
            if (definition.getFunctionName() == null || definition.getFunctionName().trim().isEmpty()) {
                throw new ZPEWebRouteCompileException("A route must reference a function.");
            }

            // Normalising before both the segment split and the signature check means "/a/" and
            // "a" are treated as the same path "/a".
            String path = normalisePath(definition.getPath());
            String[] segments = parts(path);
            Set<String> parameters = new HashSet<>();
            int literals = 0;
            for (String segment : segments) {
                // A segment is a parameter only when the whole segment is wrapped in braces;
                // "x{id}" counts as a literal.
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    String parameter = segment.substring(1, segment.length() - 1);
                    if (!parameter.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                        throw new ZPEWebRouteCompileException("Invalid route parameter `" + segment + "` in `" + path + "`.");
                    }
                    if (!parameters.add(parameter)) {
                        throw new ZPEWebRouteCompileException("Duplicate route parameter `" + parameter + "` in `" + path + "`.");
                    }
                    // Function parameters are compared without their "$", because readParameters
                    // in the source compiler strips it.
                    if (!definition.getFunctionParameters().contains(parameter)) {
                        throw new ZPEWebRouteCompileException("Route parameter `" + parameter
                                + "` is not accepted by function `" + definition.getFunctionName() + "`.");
                    }
                } else {
                    literals++;
                }
            }

            // The braced parameter names are part of this text, so GET /u/{id} and GET /u/{name}
            // give different signatures.
            String signature = method + " " + path;
            if (!signatures.add(signature)) {
                throw new ZPEWebRouteCompileException("Duplicate web route `" + signature + "`.");
            }
            compiled.add(new RankedRoute(definition, method, segments, literals));
        }

        // Routes with more literal segments come first, and ties go to the longer path; List.sort
        // is stable, so routes with equal rank keep declaration order. For example, /users/me (2
        // literals) sorts before /users/{id} (1 literal). The casts hold because only RankedRoute
        // instances are added.
        compiled.sort((a, b) -> {
            RankedRoute left = (RankedRoute) a;
            RankedRoute right = (RankedRoute) b;
            int literals = Integer.compare(right.literalCount, left.literalCount);
            if (literals != 0) {
                return literals;
            }
            return Integer.compare(right.segments.length, left.segments.length);
        });
        return new ZPEWebRouteTable(compiled);
    }

    /**
     * Returns the empty route table used by routerless pages.
     *
     * @return empty route table
     */
    public static ZPEWebRouteTable disabled() {
        // Used when a page has no @router, so that lookups find nothing.
        return new ZPEWebRouteTable(Collections.emptyList());
    }

    /**
     * A null or blank path becomes "/". Otherwise the query is cut, repeated slashes are
     * collapsed, a leading slash is ensured and one trailing slash is dropped. For example, "
     * users//list/?x=1" becomes "users//list/", then "users/list/", then "/users/list/", and
     * finally "/users/list".
     */
    static String normalisePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "/";
        }
        String value = path.trim();
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        value = value.replaceAll("/{2,}", "/");
        if (!value.startsWith("/")) {
            value = "/" + value;
        }
        if (value.length() > 1 && value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Expects a normalised path; root gives no segments, so "/a/b" yields ["a", "b"].
     */
    static String[] parts(String path) {
        return "/".equals(path) ? new String[0] : path.substring(1).split("/");
    }

    /**
     * Keeps the literal count needed only by the sort; the table receives these as plain
     * CompiledRoute objects.
     */
    private static final class RankedRoute extends ZPEWebRouteTable.CompiledRoute {
        private static final long serialVersionUID = 1L;
        final int literalCount;

        RankedRoute(ZPEWebRouteDefinition definition, String method, String[] segments, int literalCount) {
            super(definition, method, segments);
            this.literalCount = literalCount;
        }
    }
}
