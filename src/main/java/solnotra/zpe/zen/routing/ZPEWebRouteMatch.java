package solnotra.zpe.zen.routing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One route candidate returned by the route table.
 */
public final class ZPEWebRouteMatch {

    private final ZPEWebRouteDefinition route;
    private final Map<String, String> pathParameters;

    ZPEWebRouteMatch(ZPEWebRouteDefinition route, Map<String, String> pathParameters) {
        this.route = route;
        // The map is copied with insertion order preserved, and the caller cannot modify the
        // result.
        this.pathParameters = Collections.unmodifiableMap(new LinkedHashMap<>(pathParameters));
    }

    /**
     * Returns the selected route definition.
     *
     * @return matched route
     */
    public ZPEWebRouteDefinition getRoute() {
        return route;
    }

    /**
     * Returns path parameter values supplied by the requested URI.
     *
     * @return unmodifiable parameter map
     */
    public Map<String, String> getPathParameters() {
        return pathParameters;
    }
}
