/*
 * Wraps a native object that lives inside a binary plugin library as a script-visible structure,
 * and sends property reads and writes and method calls to it through a ZPEBinaryPluginRuntime
 * bridge. Each declared property becomes a placeholder field and each declared method becomes a
 * ForwardedMethod. When no handle is supplied, a _construct method is added, and forwarded calls
 * and declared property writes fail until it has run. Object values returned by the plugin are
 * wrapped in new instances of this class that share the library, plugin and bridge. The handle is
 * kept both in nativeHandle and in a NativeState registered with a Cleaner, so either close() or
 * garbage collection destroys it.
 */
package solnotra.zpe.core.plugins;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;

import java.lang.ref.Cleaner;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A ZPE object backed by a native handle created by a binary plugin.
 *
 * The handle is destroyed when the object is closed or, failing that, once the object becomes unreachable.
 */
public final class ZPEBinaryPluginObject extends ZPEStructure implements AutoCloseable {

    /**
     * One Cleaner thread serves every instance and runs each NativeState once its wrapper becomes
     * unreachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    private final Path library;
    private final ZPEBinaryPluginDescriptor plugin;
    private final ZPEBinaryObjectDescriptor object;
    private final ZPEBinaryPluginRuntime bridge;
    /**
     * Zero means there is no native object: either _construct has not run yet or close() has
     * released it.
     */
    private long nativeHandle;
    private boolean closed;
    /**
     * Holds its own copy of the handle and never refers back to this wrapper, because a Cleaner
     * action that reached the wrapper would keep it reachable and so would never run.
     */
    private final NativeState nativeState;
    private final Cleaner.Cleanable cleanable;

    ZPEBinaryPluginObject(ZPERuntimeEnvironment environment,
                          ZPEPropertyWrapper parent,
                          Path library,
                          ZPEBinaryPluginDescriptor plugin,
                          ZPEBinaryObjectDescriptor object,
                          ZPEBinaryPluginRuntime bridge) {
        // A zero handle marks an object that the script will build itself through _construct.
        this(environment, parent, library, plugin, object, bridge, 0L);
    }

    /**
     * A non-zero existingHandle wraps a native object the plugin already made, as materialise does
     * for returned objects, and in that case no _construct is offered.
     */
    ZPEBinaryPluginObject(ZPERuntimeEnvironment environment,
                          ZPEPropertyWrapper parent,
                          Path library,
                          ZPEBinaryPluginDescriptor plugin,
                          ZPEBinaryObjectDescriptor object,
                          ZPEBinaryPluginRuntime bridge,
                          long existingHandle) {
        super(environment, parent, object.getName());
        this.library = library;
        this.plugin = plugin;
        this.object = object;
        this.bridge = bridge;
        this.nativeHandle = existingHandle;
        this.nativeState = new NativeState(library, object.getName(), bridge, existingHandle);
        // Registered before any property or method is added, so if setup throws below, a handle
        // that was passed in is still destroyed once the half-built wrapper is collected.
        this.cleanable = CLEANER.register(this, nativeState);
        try {
            for (ZPEBinaryPropertyDescriptor property : object.getProperties().values()) {
                // Declared properties start as Undefined locally, and once a handle exists the
                // plugin answers reads of the readable ones.
                addProperty(property.getName(), Undefined.getInstance(), 2);
            }
            for (ZPEBinaryMethodDescriptor method : object.getMethods().values()) {
                addNativeMethod(method.getName(), new ForwardedMethod(method));
            }
            if (existingHandle == 0L) {
                addNativeMethod("_construct", new ConstructorMethod());
            }
        } catch (ZPERuntimeException error) {
            // The checked error from registration is rethrown unchecked, with the object name in
            // the message.
            throw new IllegalStateException("Could not create binary plugin object " + object.getName(), error);
        }
    }

    @Override
    public boolean isNativeWrapper() {
        return true;
    }

    public String getPluginName() {
        return plugin.getName();
    }

    public ZPEBinaryObjectDescriptor getObjectDescriptor() {
        return object;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    @Override
    public ZPEType getVariable(String name) {
        ZPEBinaryPropertyDescriptor property = object.getProperties().get(name);
        // Undeclared or write-only properties, and any read made before construction or after
        // close, come from the ordinary structure storage instead of the plugin.
        if (property == null || !property.isReadable() || nativeHandle == 0L || closed) {
            return super.getVariable(name);
        }
        try {
            return materialise(bridge.getProperty(library, nativeHandle, object.getName(), name));
        } catch (ZPERuntimeException error) {
            // A failing native read is reported as a warning and gives Undefined instead of
            // reaching the script as an error.
            ZPE.printWarning(error.getMessage());
            return Undefined.getInstance();
        }
    }

    @Override
    public void setProperty(String name, ZPEType value) throws ZPERuntimeException {
        ZPEBinaryPropertyDescriptor property = object.getProperties().get(name);
        // A declared property is pushed to the native object first; if the object is unconstructed
        // or closed, or the property is read-only, this throws and nothing is stored locally.
        if (property != null) {
            ensureOpen();
            if (!property.isWritable()) {
                throw new ZPERuntimeException("Property '" + name + "' is read-only.");
            }
            bridge.setProperty(library, nativeHandle, object.getName(), name, value);
        }
        // The value is also kept in the structure's own storage, which getVariable falls back to
        // when the property is write-only or the handle is gone.
        super.setProperty(name, value);
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            cleanable.clean();
            nativeHandle = 0L;
        }
    }

    private void ensureOpen() throws ZPERuntimeException {
        if (closed || nativeHandle == 0L) {
            throw new ZPERuntimeException("Native " + object.getName() + " object is not available.");
        }
    }

    /**
     * Turns a bridge result into a script value: plain values pass through, and object results are
     * wrapped with this object as their parent.
     */
    private ZPEType materialise(ZPEBinaryCallResult result) throws ZPERuntimeException {
        if (result == null) {
            throw new ZPERuntimeException("The binary plugin returned no result.");
        }
        if (!result.isObject()) {
            return result.getValue();
        }
        // The returned type name must be one that the same plugin declares; for example, a result
        // typed Point needs a Point entry in plugin.getObjects().
        ZPEBinaryObjectDescriptor returnedType = plugin.getObjects().get(result.getObjectType());
        if (returnedType == null) {
            throw new ZPERuntimeException("The plugin returned undeclared object type '" + result.getObjectType() + "'.");
        }
        // The new wrapper registers its own Cleaner entry, so the returned handle is destroyed
        // independently of this object.
        return new ZPEBinaryPluginObject(
                getRuntime(),
                this,
                library,
                plugin,
                returnedType,
                bridge,
                result.getObjectHandle()
        );
    }

    /**
     * Holds the metadata and argument handling shared by the forwarded methods and _construct; as
     * an inner class it reads the outer object's handle, descriptor and bridge.
     */
    private abstract class NativeMethodBase implements ZPEObjectNativeMethod {

        private final String name;
        private final List<ZPEBinaryParameterDescriptor> parameters;
        private final ZPEBinaryTypeDescriptor returnType;

        NativeMethodBase(String name, List<ZPEBinaryParameterDescriptor> parameters, ZPEBinaryTypeDescriptor returnType) {
            this.name = name;
            this.parameters = parameters;
            this.returnType = returnType;
        }

        /**
         * Builds the positional argument list in declared order from the name-keyed map and
         * type-checks each value. A missing required parameter throws, while the first missing
         * optional parameter ends the list, so parameters declared after it are not passed even
         * when supplied. For example, with x, then y optional, then z optional, and only x and z
         * given, the list is just [x].
         */
        List<ZPEType> ordered(HashMap<String, ZPEType> values) {
            ArrayList<ZPEType> out = new ArrayList<>();
            for (ZPEBinaryParameterDescriptor parameter : parameters) {
                if (values.containsKey(parameter.getName())) {
                    ZPEType value = values.get(parameter.getName());
                    if (!accepts(parameter.getType(), value)) {
                        throw new ZPERuntimeException("Parameter '" + parameter.getName()
                                + "' for " + name + " must be " + displayType(parameter.getType()) + ".");
                    }
                    out.add(value);
                } else if (parameter.isOptional()) {
                    break;
                } else {
                    throw new ZPERuntimeException("Missing required parameter '" + parameter.getName() + "' for " + name + ".");
                }
            }
            return out;
        }

        @Override
        public String[] getParameterNames() {
            return parameters.stream().map(ZPEBinaryParameterDescriptor::getName).toArray(String[]::new);
        }

        @Override
        public String[] getParameterTypes() {
            // Object parameters report only "object", without the object type name.
            return parameters.stream()
                    .map(p -> p.getType().getType().name().toLowerCase(Locale.ROOT))
                    .toArray(String[]::new);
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
            // Holds a single entry, the YASS code of the declared return type.
            return new byte[]{returnType.getType().getYassTypeCode()};
        }

        @Override
        public String getReturnObjectType() {
            return returnType.getObjectType();
        }
    }

    /**
     * Checks a value against a declared type: null never matches and MIXED always does. NULL and
     * UNDEFINED compare type codes directly, OBJECT needs a ZPEObject that is an instance of the
     * named type, and every other kind defers to ZPEHelperFunctions.checkType.
     */
    private static boolean accepts(ZPEBinaryTypeDescriptor expected, ZPEType value) {
        if (value == null) {
            return false;
        }
        ZPEBinaryValueType type = expected.getType();
        if (type == ZPEBinaryValueType.MIXED) {
            return true;
        }
        if (type == ZPEBinaryValueType.NULL || type == ZPEBinaryValueType.UNDEFINED) {
            return value.getTypeCode() == type.getYassTypeCode();
        }
        if (type == ZPEBinaryValueType.OBJECT) {
            return value instanceof ZPEObject && ((ZPEObject) value).isInstanceOf(expected.getObjectType());
        }
        return ZPEHelperFunctions.checkType(value, type.getYassTypeCode());
    }

    /**
     * For example, OBJECT named Point gives "object Point", and NUMBER gives "number".
     */
    private static String displayType(ZPEBinaryTypeDescriptor type) {
        return type.getType() == ZPEBinaryValueType.OBJECT
                ? "object " + type.getObjectType()
                : type.getType().name().toLowerCase(Locale.ROOT);
    }

    private final class ConstructorMethod extends NativeMethodBase {
        ConstructorMethod() {
            // Declared as returning VOID, with its arguments taken from the object descriptor's
            // constructor parameters.
            super("_construct", object.getConstructorParameters(), new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.VOID));
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
            // Only one native object may be created per wrapper.
            if (nativeHandle != 0L) {
                throw new ZPERuntimeException(object.getName() + " has already been constructed.");
            }
            nativeHandle = bridge.create(library, object.getName(), ordered(parameters));
            // A zero handle from the bridge counts as failure, and nativeHandle stays zero, so
            // ensureOpen keeps rejecting calls.
            if (nativeHandle == 0L) {
                throw new ZPERuntimeException("The binary plugin did not create " + object.getName() + ".");
            }
            // Copying the handle into NativeState is what lets close() or the Cleaner destroy it
            // later.
            nativeState.handle = nativeHandle;
            return Undefined.getInstance();
        }
    }

    private final class ForwardedMethod extends NativeMethodBase {
        private final ZPEBinaryMethodDescriptor method;

        ForwardedMethod(ZPEBinaryMethodDescriptor method) {
            super(method.getName(), method.getParameters(), method.getReturnType());
            this.method = method;
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
            // Calls on an unconstructed or closed object fail here, before reaching the bridge.
            ensureOpen();
            ZPEBinaryCallResult result = bridge.invoke(library, nativeHandle, object.getName(), method.getName(), ordered(parameters));
            // For an OBJECT return, the result must be an object whose type name exactly equals
            // the declared one, and this is checked before materialise wraps it; for example,
            // declared Point but returned Line throws.
            if (method.getReturnType().getType() == ZPEBinaryValueType.OBJECT
                    && (result == null || !result.isObject()
                    || !method.getReturnType().getObjectType().equals(result.getObjectType()))) {
                throw new ZPERuntimeException("Method '" + method.getName() + "' did not return the declared object type '"
                        + method.getReturnType().getObjectType() + "'.");
            }
            ZPEType materialised = materialise(result);
            // VOID returns skip this check; for other types the materialised value must pass
            // accepts, so a method declared as NUMBER that returns a string throws.
            if (method.getReturnType().getType() != ZPEBinaryValueType.VOID && !accepts(method.getReturnType(), materialised)) {
                throw new ZPERuntimeException("Method '" + method.getName() + "' did not return its declared "
                        + displayType(method.getReturnType()) + " value.");
            }
            return materialised;
        }
    }

    /**
     * The cleaning action for one native handle, made static so it holds no reference to the
     * wrapper.
     */
    private static final class NativeState implements Runnable {
        private final Path library;
        private final String objectType;
        private final ZPEBinaryPluginRuntime bridge;
        /**
         * Volatile because _construct writes it on the script's thread while the Cleaner thread
         * may read it.
         */
        private volatile long handle;

        NativeState(Path library, String objectType, ZPEBinaryPluginRuntime bridge, long handle) {
            this.library = library;
            this.objectType = objectType;
            this.bridge = bridge;
            this.handle = handle;
        }

        /** Destroys the handle if one is set, then clears it. */
        @Override
        public synchronized void run() {
            // Clearing the handle after destroy makes any later run a no-op.
            if (handle != 0L) {
                bridge.destroy(library, handle, objectType);
                handle = 0L;
            }
        }
    }
}
