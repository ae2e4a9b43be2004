/*
 * Connects the interpreter to native binary plugins through one JNI bridge library, passing
 * arguments, results and descriptors across that boundary as JSON strings. The bridge is loaded
 * once per JVM when the class initialises. It tries a system property override first, then a copy
 * supplied by the installer, then several candidate directories, then the library path. Each
 * public operation turns a plugin path into a native library handle that is cached per normalised
 * absolute path, then calls the matching native method, encoding ZPE values as tagged JSON objects
 * and decoding any tagged JSON reply. loadDescriptor requires ABI version 1 before it parses the
 * descriptor JSON into descriptor objects.
 */
package solnotra.zpe.core.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import solnotra.zpe.core.ZPEInstaller;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JVM binary-plugin runtime using one native bridge library.
 * JSON is used at the JNI boundary.
 */
public final class ZPEJNIBinaryPluginRuntime implements ZPEBinaryPluginRuntime {
    /**
     * One mapper serves encoding and decoding alike; it is used here only to build and read trees,
     * never to bind classes.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Keys are normalised absolute paths, so two spellings of the same path that differ only by
     * "." or ".." share one native handle. computeIfAbsent on this map runs the load at most once
     * per key even when calls run concurrently.
     */
    private final Map<Path, Long> libraries = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized ensureBridgeLoaded. It is set only after a
     * load call has returned without throwing.
     */
    private static boolean bridgeLoaded;

    static {
        // Binds the native methods before any instance can call them. If every load attempt
        // throws, class initialisation fails and the class cannot be used.
        ensureBridgeLoaded();
    }

    /** Loads the native plugin bridge, installing a missing packaged bridge on first use. */
    public static synchronized void ensureBridgeLoaded() {
        // This early return keeps repeated calls cheap and stops the bridge from being loaded
        // twice.
        if (bridgeLoaded) return;
        // An explicit path in this property takes priority over every other source. A null or
        // blank value counts as unset.
        String override = System.getProperty("zpe.plugin.bridge");
        if (override != null && !override.isBlank()) {
            System.load(Path.of(override).toAbsolutePath().toString());
            bridgeLoaded = true;
            return;
        }
        String name = ZPEInstaller.nativeBridgeName();
        Path installation = Path.of(ZPEInstance.getInstallPath());
        try {
            // A non-null result is loaded directly. A null result falls through to the directory
            // search below.
            Path installed = ZPEInstaller.installNativeBridgeIfMissing(installation);
            if (installed != null) {
                System.load(installed.toAbsolutePath().toString());
                bridgeLoaded = true;
                return;
            }
        } catch (IOException error) {
            // An installation failure is only reported, and the search for an existing bridge
            // carries on.
            System.err.println("Warning: could not install the native ZUI bridge: " + error.getMessage());
        }
        // Candidates are tried in order: the installation directory, then the directory of the
        // running executable, then the working directory. The first one that is a regular file is
        // loaded.
        java.util.ArrayList<Path> candidates = new java.util.ArrayList<>();
        candidates.add(installation.resolve(name));
        // The command can be absent on some platforms, in which case the executable directory is
        // simply left out.
        ProcessHandle.current().info().command().ifPresent(command -> {
            Path executable = Path.of(command).toAbsolutePath().normalize();
            if (executable.getParent() != null) candidates.add(executable.getParent().resolve(name));
        });
        candidates.add(Path.of(System.getProperty("user.dir", "."), name));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                System.load(candidate.toAbsolutePath().toString());
                bridgeLoaded = true;
                return;
            }
        }
        // This last resort searches java.library.path. If it throws, bridgeLoaded stays false, so
        // a later call tries every source again.
        System.loadLibrary("zpe_plugin_bridge");
        bridgeLoaded = true;
    }

    /**
     * The String results of these native calls are JSON documents, read by parseDescriptor or
     * decodeResult. A plugin object is always addressed by its library handle, its own handle and
     * its object type name.
     */
    private static native long nativeLoadPlugin(String path);
    private static native int nativeAbiVersion(long libraryHandle);
    private static native String nativeDescriptor(long libraryHandle);
    private static native long nativeCreate(long libraryHandle, String objectType, String arguments);
    private static native String nativeInvoke(long libraryHandle, long handle, String objectType, String method,
            String arguments);
    private static native String nativeInvokeFunction(long libraryHandle, String function, String arguments);
    private static native String nativeGetProperty(long libraryHandle, long handle, String objectType,
            String property);
    private static native void nativeSetProperty(long libraryHandle, long handle, String objectType,
            String property, String value);
    private static native void nativeDestroy(long libraryHandle, long handle, String objectType);

    private long library(Path path) {
        Path normalised = path.toAbsolutePath().normalize();
        // If nativeLoadPlugin throws, no mapping is stored, so the next call for that path tries
        // the load again.
        return libraries.computeIfAbsent(normalised, key -> nativeLoadPlugin(key.toString()));
    }

    @Override
    public ZPEBinaryPluginDescriptor loadDescriptor(Path library) throws ZPERuntimeException {
        // Reading a descriptor also caches the library handle, so later calls for the same path
        // reuse it.
        long plugin = library(library);
        int abi = nativeAbiVersion(plugin);
        // The ABI is checked before the descriptor is fetched, so the descriptor is only parsed
        // from a library that speaks version 1.
        if (abi != 1) {
            throw new ZPERuntimeException("Unsupported binary plugin ABI " + abi + ".");
        }
        String descriptor = nativeDescriptor(plugin);
        if (descriptor == null) throw new ZPERuntimeException("The plugin returned no descriptor.");
        try {
            return parseDescriptor(JSON.readTree(descriptor));
        } catch (Exception e) {
            // Every parse failure is rewrapped here with its message. That covers a
            // ZPERuntimeException from the helpers and an IllegalArgumentException from valueOf on
            // an unknown type name.
            throw new ZPERuntimeException("Invalid binary plugin descriptor: " + e.getMessage());
        }
    }

    @Override
    public long create(Path library, String objectType, List<ZPEType> arguments) throws ZPERuntimeException {
        // Returns the native object handle exactly as the bridge gives it back, without any
        // decoding.
        return nativeCreate(library(library), objectType, encodeArguments(arguments));
    }

    @Override
    public ZPEBinaryCallResult invoke(Path library, long handle, String objectType, String method,
            List<ZPEType> arguments) throws ZPERuntimeException {
        return decodeResult(nativeInvoke(library(library), handle, objectType, method, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult invokeFunction(Path library, String function, List<ZPEType> arguments)
            throws ZPERuntimeException {
        return decodeResult(nativeInvokeFunction(library(library), function, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult getProperty(Path library, long handle, String objectType, String property)
            throws ZPERuntimeException {
        return decodeResult(nativeGetProperty(library(library), handle, objectType, property));
    }

    @Override
    public void setProperty(Path library, long handle, String objectType, String property, ZPEType value)
            throws ZPERuntimeException {
        // The value goes over as a single tagged JSON object, not inside an array as call
        // arguments do.
        nativeSetProperty(library(library), handle, objectType, property, encodeValue(value).toString());
    }

    @Override
    public void destroy(Path library, long handle, String objectType) {
        // Reuses the cached library handle. The library itself stays in the cache after the object
        // is destroyed.
        nativeDestroy(library(library), handle, objectType);
    }

    /**
     * Expects either {"kind":"object","objectType":"T","handle":n} or
     * {"kind":"value","value":{tagged}}. A missing handle reads as 0 because path() yields a
     * missing node whose asLong is 0.
     */
    private static ZPEBinaryCallResult decodeResult(String json) {
        if (json == null) throw new ZPERuntimeException("The native plugin returned no result.");
        try {
            JsonNode root = JSON.readTree(json);
            String kind = requiredText(root, "kind");
            if ("object".equals(kind)) {
                return ZPEBinaryCallResult.object(requiredText(root, "objectType"), root.path("handle").asLong());
            }
            if ("value".equals(kind)) return ZPEBinaryCallResult.value(decodeValue(root.get("value")));
            throw new ZPERuntimeException("Unknown native result kind '" + kind + "'.");
        } catch (ZPERuntimeException e) {
            // A ZPERuntimeException is rethrown as it is, so its message is not prefixed a second
            // time. Other failures, such as malformed JSON, are wrapped as "Invalid native
            // result".
            throw e;
        } catch (Exception e) {
            throw new ZPERuntimeException("Invalid native result: " + e.getMessage());
        }
    }

    /**
     * For example, a string "a" followed by a number whose current value is Integer 2 encodes as
     * [{"type":"string","value":"a"},{"type":"number","value":2}].
     */
    private static String encodeArguments(List<ZPEType> arguments) {
        ArrayNode array = JSON.createArrayNode();
        for (ZPEType argument : arguments) array.add(encodeValue(argument));
        return array.toString();
    }

    private static JsonNode encodeValue(ZPEType value) {
        ObjectNode out = JSON.createObjectNode();
        if (value instanceof ZPEString) {
            out.put("type", "string").put("value", value.toString());
        } else if (value instanceof ZPENumber) {
            Number number = ((ZPENumber) value).currentValue();
            out.put("type", "number");
            // Integral boxed types are sent as JSON integers so they stay exact. Every other
            // Number, Float and Double among them, goes through doubleValue.
            if (number instanceof Byte || number instanceof Short || number instanceof Integer || number instanceof Long) {
                out.put("value", number.longValue());
            } else {
                out.put("value", number.doubleValue());
            }
        } else if (value instanceof ZPEBoolean) {
            out.put("type", "boolean").put("value", ((ZPEBoolean) value).getValue());
        } else if (value instanceof solnotra.zpe.core.types.ZPEList) {
            out.put("type", "list");
            ArrayNode values = out.putArray("value");
            // Elements are encoded recursively, so nested lists become nested tagged arrays.
            for (ZPEType item : (solnotra.zpe.core.types.ZPEList) value) values.add(encodeValue(item));
        } else if (value instanceof solnotra.zpe.core.types.ZPEMap) {
            // A map becomes an array of {key,value} pairs rather than a JSON object, so its keys
            // can be any encodable value and not only strings.
            out.put("type", "map");
            ArrayNode entries = out.putArray("value");
            for (Object raw : ((solnotra.zpe.core.types.ZPEMap) value).entrySet()) {
                @SuppressWarnings("unchecked")
                var entry = (java.util.Map.Entry<ZPEType, ZPEType>) raw;
                ObjectNode encoded = entries.addObject();
                encoded.set("key", encodeValue(entry.getKey()));
                encoded.set("value", encodeValue(entry.getValue()));
            }
        } else if (value instanceof ZPEBinaryPluginObject) {
            // A plugin object is sent back by its descriptor name and the native handle it already
            // carries, so the native side gets the same handle it issued.
            ZPEBinaryPluginObject object = (ZPEBinaryPluginObject) value;
            out.put("type", "object").put("objectType", object.getObjectDescriptor().getName())
                    .put("handle", object.getNativeHandle());
        } else if (value == null || value.getTypeCode() == -4) {
            // type code -4 is null, -3 is undefined
            out.put("type", "null");
        } else if (value.getTypeCode() == -3) {
            out.put("type", "undefined");
        } else {
            // Any other value type aborts the whole call before a native method is reached.
            throw new ZPERuntimeException("The value type cannot cross the binary plugin boundary.");
        }
        return out;
    }

    private static ZPEType decodeValue(JsonNode node) {
        // A missing node and a non-object node both fail here.
        if (node == null || !node.isObject()) throw new ZPERuntimeException("A tagged ZPE value was expected.");
        String type = requiredText(node, "type");
        JsonNode value = node.get("value");
        switch (type) {
            case "string": return new ZPEString(value.asText());
            case "number":
                // JSON integers become Long and every other number becomes Double. For example, 3
                // decodes to Long 3 and 3.5 to Double 3.5, so an Integer sent out comes back
                // widened to Long.
                return new ZPENumber(value.isIntegralNumber() ? (Number) value.asLong() : (Number) value.asDouble());
            case "boolean": return new solnotra.zpe.core.types.ZPEBoolean(value.asBoolean());
            case "list": {
                solnotra.zpe.core.types.ZPEList list = new solnotra.zpe.core.types.ZPEList();
                for (JsonNode item : value) list.add(decodeValue(item));
                return list;
            }
            case "map": {
                solnotra.zpe.core.types.ZPEMap map = new solnotra.zpe.core.types.ZPEMap();
                // Entries are decoded in array order, and each key and value is itself a tagged
                // value.
                for (JsonNode entry : value) map.put(decodeValue(entry.get("key")), decodeValue(entry.get("value")));
                return map;
            }
            case "object":
                // Builds a reference from the type name and handle rather than a full plugin
                // object. A missing handle reads as 0.
                return new ZPEBinaryObjectReference(requiredText(node, "objectType"), node.path("handle").asLong());
            // The null tag decodes to Java null, which encodeValue accepts again as "null".
            case "null": return null;
            case "undefined":
                return solnotra.zpe.core.types.Undefined.getInstance();
            default:
                throw new ZPERuntimeException("Unsupported native value type '" + type + "'.");
        }
    }

    /**
     * Only "objects" must be an array. Properties, methods, functions and every parameter list
     * count as empty when they are absent or not arrays.
     */
    private static ZPEBinaryPluginDescriptor parseDescriptor(JsonNode root) {
        java.util.ArrayList<ZPEBinaryObjectDescriptor> objects = new java.util.ArrayList<>();
        for (JsonNode object : requiredArray(root, "objects")) {
            java.util.ArrayList<ZPEBinaryPropertyDescriptor> properties = new java.util.ArrayList<>();
            // readable and writable default to true when omitted.
            for (JsonNode property : arrayOrEmpty(object.get("properties"))) {
                properties.add(new ZPEBinaryPropertyDescriptor(requiredText(property, "name"),
                        parseType(property.get("type")), property.path("readable").asBoolean(true),
                        property.path("writable").asBoolean(true)));
            }
            java.util.ArrayList<ZPEBinaryMethodDescriptor> methods = new java.util.ArrayList<>();
            for (JsonNode method : arrayOrEmpty(object.get("methods"))) {
                methods.add(new ZPEBinaryMethodDescriptor(requiredText(method, "name"),
                        parseParameters(method.path("parameters")), parseType(method.get("returnType"))));
            }
            objects.add(new ZPEBinaryObjectDescriptor(requiredText(object, "name"),
                    parseParameters(object.path("constructorParameters")), properties, methods));
        }
        java.util.ArrayList<ZPEBinaryFunctionDescriptor> functions = new java.util.ArrayList<>();
        for (JsonNode function : arrayOrEmpty(root.get("functions"))) {
            functions.add(new ZPEBinaryFunctionDescriptor(requiredText(function, "name"),
                    parseParameters(function.path("parameters")), parseType(function.get("returnType"))));
        }
        // A missing abiVersion reads as 0. name and version must both be non-empty strings.
        return new ZPEBinaryPluginDescriptor(root.path("abiVersion").asInt(), requiredText(root, "name"),
                requiredText(root, "version"), objects, functions);
    }

    private static java.util.ArrayList<ZPEBinaryParameterDescriptor> parseParameters(JsonNode node) {
        java.util.ArrayList<ZPEBinaryParameterDescriptor> out = new java.util.ArrayList<>();
        for (JsonNode parameter : arrayOrEmpty(node)) {
            out.add(new ZPEBinaryParameterDescriptor(requiredText(parameter, "name"),
                    parseType(parameter.get("type")), parameter.path("optional").asBoolean(false)));
        }
        return out;
    }

    /**
     * A type is either a bare string such as "number" or an object such as
     * {"type":"object","objectType":"Foo"}. Names are upper-cased with Locale.ROOT so that
     * matching enum constants does not depend on the default locale.
     */
    private static ZPEBinaryTypeDescriptor parseType(JsonNode node) {
        if (node == null) throw new ZPERuntimeException("A type descriptor is missing.");
        // The bare string form never carries an objectType.
        if (node.isTextual()) return new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.valueOf(node.asText().toUpperCase(java.util.Locale.ROOT)));
        ZPEBinaryValueType type = ZPEBinaryValueType.valueOf(
                requiredText(node, "type").toUpperCase(java.util.Locale.ROOT));
        // A missing objectType is passed on as null because of asText(null).
        return new ZPEBinaryTypeDescriptor(type, node.path("objectType").asText(null));
    }

    /**
     * Unlike arrayOrEmpty, this fails when the field is missing or not an array.
     */
    private static Iterable<JsonNode> requiredArray(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isArray()) {
            throw new ZPERuntimeException("Descriptor field '" + field + "' must be an array.");
        }
        return value;
    }

    private static Iterable<JsonNode> arrayOrEmpty(JsonNode node) {
        // An ArrayNode iterates over its elements, so a valid array is returned as it is.
        return node == null || !node.isArray() ? java.util.Collections.emptyList() : node;
    }

    private static String requiredText(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        // Rejects a null node, a missing field, a non-string value such as a number, and an empty
        // string alike.
        if (value == null || !value.isTextual() || value.asText().isEmpty()) {
            throw new ZPERuntimeException("Missing text field '" + field + "'.");
        }
        return value.asText();
    }
}
