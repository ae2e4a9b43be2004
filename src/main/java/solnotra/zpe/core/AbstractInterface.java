package solnotra.zpe.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An interface definition: its methods by name. A method node with a body ({@code left}) is a
 * default method; one without is a requirement.
 */
public class AbstractInterface {

    /** The method declarations (type 12 nodes) in declaration order. */
    public Map<String, IAST> methods = new LinkedHashMap<>();

    /** The interface name. */
    final String name;

    AbstractInterface(IAST code) {
        this.name = code.id;
        for (IAST member = code.value instanceof IAST ? (IAST) code.value : null; member != null; member = member.next) {
            if (member.type == 12 || member.type == 112) {
                methods.put(member.id, member);
            }
        }
    }
}
