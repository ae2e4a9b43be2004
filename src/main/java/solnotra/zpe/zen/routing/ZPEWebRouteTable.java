package solnotra.zpe.zen.routing;

import java.util.Optional;
import java.util.Set;

public class ZPEWebRouteTable {
    public ZPEWebRouteTable(Object a0) { }
    public Optional<ZPEWebRouteMatch> match(String a0, String a1) { throw new UnsupportedOperationException(); }
    public Set<String> allowedMethods(String a0) { throw new UnsupportedOperationException(); }
    public boolean isRoutingEnabled() { throw new UnsupportedOperationException(); }
    public void writeTo(java.io.DataOutputStream a0) { throw new UnsupportedOperationException(); }
    public static ZPEWebRouteTable readFrom(java.io.DataInputStream a0) { throw new UnsupportedOperationException(); }
    public static class CompiledRoute {
        public CompiledRoute(Object... a) { }
        public CompiledRoute(ZPEWebRouteDefinition a0, String a1, String[] a2) { }
        public String[] segments;
    }
}
