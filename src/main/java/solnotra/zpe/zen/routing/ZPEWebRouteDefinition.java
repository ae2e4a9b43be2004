package solnotra.zpe.zen.routing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable connection between one HTTP route and one Zen function declaration.
 */
public final class ZPEWebRouteDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final String path;
    private final String structureName;
    private final String functionName;
    private final List<String> functionParameters;

    /**
     * Creates one serialisable route definition.
     *
     * @param method HTTP method or `*`
     * @param path absolute route path
     * @param structureName optional annotated class or structure name
     * @param functionName route target function name
     * @param functionParameters ordered function parameter names
     */
    public ZPEWebRouteDefinition(String method,
                                 String path,
                                 String structureName,
                                 String functionName,
                                 List<String> functionParameters) {
        this.method = method;
        this.path = path;
        this.structureName = structureName;
        this.functionName = functionName;
        // The parameters are copied into an unmodifiable list, so later changes to the caller's
        // list are not seen. A null list throws here.
        this.functionParameters = Collections.unmodifiableList(new ArrayList<>(functionParameters));
    }

    /**
     * Returns the route method.
     *
     * @return uppercase HTTP method or `*`
     */
    public String getMethod() {
        return method;
    }

    /**
     * Returns the route path.
     *
     * @return normalised absolute path
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the annotated structure name.
     *
     * @return structure name, or null for an unstructured function
     */
    public String getStructureName() {
        return structureName;
    }

    /**
     * Returns the target function name.
     *
     * @return function name
     */
    public String getFunctionName() {
        return functionName;
    }

    /**
     * Returns the target function parameter names in source order.
     *
     * @return unmodifiable parameter name list
     */
    public List<String> getFunctionParameters() {
        return functionParameters;
    }
}
