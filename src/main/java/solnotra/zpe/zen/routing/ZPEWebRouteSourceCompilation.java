package solnotra.zpe.zen.routing;

/**
 * Result of compiling all YWP annotations in one page.
 */
public final class ZPEWebRouteSourceCompilation {

    /**
     * This keeps the same length and line breaks as the page source, with annotation text blanked
     * to spaces.
     */
    private final String executableSource;
    private final boolean routerEnabled;
    /**
     * When routerEnabled is false, this holds the empty disabled table.
     */
    private final ZPEWebRouteTable routeTable;

    ZPEWebRouteSourceCompilation(String executableSource,
                                 boolean routerEnabled,
                                 ZPEWebRouteTable routeTable) {
        this.executableSource = executableSource;
        this.routerEnabled = routerEnabled;
        this.routeTable = routeTable;
    }

    /**
     * Returns source with sequence-preserving masks where web annotations were removed.
     *
     * @return executable Zen source
     */
    public String getExecutableSource() {
        return executableSource;
    }

    /**
     * Reports whether page-level `@router` was declared.
     *
     * @return true when routing is enabled
     */
    public boolean isRouterEnabled() {
        return routerEnabled;
    }

    /**
     * Returns the compiled route table for this page.
     *
     * @return route table
     */
    public ZPEWebRouteTable getRouteTable() {
        return routeTable;
    }
}
