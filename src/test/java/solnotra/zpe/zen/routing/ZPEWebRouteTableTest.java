package solnotra.zpe.zen.routing;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The routing rules of a root router, compiled from a page's annotations as the servers do.
 */
class ZPEWebRouteTableTest {

    private static final String PAGE = "<ywp>\n@router\n@get(\"/users/{id}\")\nfunction user($id)\nend function\n"
            + "@get(\"/users/me\")\nfunction me()\nend function\n@post(\"/users/{id}\")\nfunction save($id)\nend function\n"
            + "@any(\"/ping\")\nfunction ping()\nend function\n</ywp>";

    private static String target(ZPEWebRouteTable table, String method, String path) {
        return table.match(method, path).map(m -> m.getRoute().getFunctionName() + m.getPathParameters()).orElse("none");
    }

    @Test
    void matchesByRankMethodAndParameters() throws Exception {
        ZPEWebRouteTable table = ZPEWebRouteSourceCompiler.compile(PAGE).getRouteTable();
        assertEquals("me{}", target(table, "GET", "/users/me"));
        assertEquals("user{id=7}", target(table, "get", "/users/7/?x=1"));
        assertEquals("save{id=7}", target(table, "POST", "//users/7"));
        assertEquals("ping{}", target(table, "DELETE", "/ping"));
        assertEquals("none", target(table, "GET", "/users/7/extra"));
        assertEquals("none", target(table, "GET", "/"));
    }

    @Test
    void allowedMethodsTellA405FromA404() throws Exception {
        ZPEWebRouteTable table = ZPEWebRouteSourceCompiler.compile(PAGE).getRouteTable();
        assertEquals("none", target(table, "DELETE", "/users/7"));
        assertEquals(Set.of("GET", "HEAD", "POST"), table.allowedMethods("/users/7"));
        assertTrue(table.allowedMethods("/nothing").isEmpty());
        assertFalse(ZPEWebRouteCompiler.disabled().isRoutingEnabled());
    }

    @Test
    void compiledPageFormKeepsRoutesAndOrder() throws Exception {
        ZPEWebRouteTable table = ZPEWebRouteSourceCompiler.compile(PAGE).getRouteTable();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        table.writeTo(new DataOutputStream(bytes));
        ZPEWebRouteTable read = ZPEWebRouteTable.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (String path : List.of("/users/me", "/users/3", "/ping")) {
            assertEquals(target(table, "GET", path), target(read, "GET", path));
        }
        assertEquals(List.of("id"), read.match("POST", "/users/3").get().getRoute().getFunctionParameters());
        assertEquals(Map.of("id", "3"), read.match("POST", "/users/3").get().getPathParameters());
    }
}
