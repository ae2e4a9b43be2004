/*
 * Declares the calls that binary plugin objects make into a native library, each identified by the
 * library path and, for object operations, by an object type name and the handle that create
 * returned. A handle's life runs from create, through invoke, getProperty and setProperty, to
 * destroy, while invokeFunction calls into the library without any handle.
 */
package solnotra.zpe.core.plugins;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.nio.file.Path;
import java.util.List;

/**
 * Bridge through which the runtime loads binary plugin libraries and calls into them.
 */
public interface ZPEBinaryPluginRuntime {

    ZPEBinaryPluginDescriptor loadDescriptor(Path library) throws ZPERuntimeException;

    /**
     * Returns the new native handle, and ZPEBinaryPluginObject treats zero as failure.
     */
    long create(Path library, String objectType, List<ZPEType> parameters) throws ZPERuntimeException;

    ZPEBinaryCallResult invoke(
            Path library,
            long objectHandle,
            String objectType,
            String methodName,
            List<ZPEType> parameters
    ) throws ZPERuntimeException;

    ZPEBinaryCallResult invokeFunction(
            Path library,
            String functionName,
            List<ZPEType> parameters
    ) throws ZPERuntimeException;

    ZPEBinaryCallResult getProperty(
            Path library,
            long objectHandle,
            String objectType,
            String propertyName
    ) throws ZPERuntimeException;

    void setProperty(
            Path library,
            long objectHandle,
            String objectType,
            String propertyName,
            ZPEType value
    ) throws ZPERuntimeException;

    void destroy(Path library, long objectHandle, String objectType);
}
