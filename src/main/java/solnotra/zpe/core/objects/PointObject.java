/*
 * Wraps a java.awt.Point as a script structure. The script's _construct method sets the
 * coordinates, and getPoint and toString expose the wrapped point afterwards; the point stays null
 * until _construct has run, so both depend on that call coming first.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Point;
import java.io.Serial;
import java.util.HashMap;
import java.util.Map;

public class PointObject extends ZPEStructure {
    @Serial
    private static final long serialVersionUID = -2752529375666084798L;
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new _construct_Command());
    Point point;

    public PointObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(runtime, parent, "Point");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the live Point held by this object, so changes Java callers make to it show in the
     * script object too.
     */
    public Point getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return point.toString();
    }

    private final static class _construct_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"x", "y"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Each coordinate defaults to 0 when its argument is absent, and a present one is
            // parsed from its string form, so passing only x as 3 gives the point (3, 0).
            int x = 0;
            int y = 0;

            if (parameters.containsKey("x")) {
                x = HelperFunctions.stringToInteger(parameters.get("x").toString());
            }

            if (parameters.containsKey("y")) {
                y = HelperFunctions.stringToInteger(parameters.get("y").toString());
            }


            PointObject pt = (PointObject) parent;

            // The Point is created on first use and reused after that, so calling _construct again
            // moves the same point instead of replacing it.
            if (pt.point == null) {
                pt.point = new Point();
            }
            pt.point.x = x;
            pt.point.y = y;

            // Returns the structure itself, so the construction call yields the initialised
            // object.
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }
    }
}
