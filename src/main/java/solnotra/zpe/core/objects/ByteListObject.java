package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of bytes, as read from a Stream. Scripts read it with length, get(index) (a number from
 * 0 to 255), to_list and to_string (the bytes decoded as UTF-8).
 */
public class ByteListObject extends ZPEObject {
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
            new ByteMethod("length", new String[]{}, new byte[]{120}),
            new ByteMethod("get", new String[]{"index"}, new byte[]{120}),
            new ByteMethod("to_list", new String[]{}, new byte[]{123}),
            new ByteMethod("to_string", new String[]{}, new byte[]{117}));
    private byte[] bytes = new byte[0];

    public ByteListObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "ByteListObject");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    /**
     * Sets the bytes (a byte[]).
     */
    public void set(Object value) {
        bytes = (byte[]) value;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The byte methods, told apart by name. */
    private static final class ByteMethod implements ZPEObjectNativeMethod {
        private final String name;
        private final String[] parameters;
        private final byte[] returns;

        ByteMethod(String name, String[] parameters, byte[] returns) {
            this.name = name;
            this.parameters = parameters;
            this.returns = returns;
        }

        @Override
        public String[] getParameterNames() {
            return parameters;
        }

        @Override
        public String[] getParameterTypes() {
            return parameters.length == 0 ? new String[]{} : new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            byte[] bytes = ((ByteListObject) object).bytes;
            switch (name) {
                case "length":
                    return new ZPENumber(bytes.length);
                case "get":
                    if (!(parameters.get("index") instanceof ZPENumber index) || index.intValue() < 0 || index.intValue() >= bytes.length) {
                        throw new ZPERuntimeException("The byte index must be a number from 0 to " + (bytes.length - 1) + ".");
                    }
                    return new ZPENumber(bytes[index.intValue()] & 0xFF);
                case "to_list":
                    ZPEList list = new ZPEList();
                    for (byte b : bytes) {
                        list.add(new ZPENumber(b & 0xFF));
                    }
                    return list;
                default:
                    return new ZPEString(object.toString());
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public byte[] returnTypes() {
            return returns;
        }
    }
}
