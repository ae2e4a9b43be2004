/*
 * Stand-in: VelocityRequestHandler of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.vws;

import solnotra.velocity.core.VelocityWebServer;

import java.util.Map;

/**
 * A handler the server loads for some file extensions; it answers requests either with a
 * VelocityHandlerData or, when it supports streaming, by writing the raw HTTP response itself.
 */
public interface VelocityRequestHandler {
    String[] getExtensions();
    VelocityHandlerData handle(VelocityServerRequest request, Map<String,String> mainProperties, String documentRoot, VelocityWebServer server);
    boolean handleStreaming(VelocityServerRequest request, Map<String,String> mainProperties, String documentRoot, VelocityWebServer server, java.io.OutputStream out, boolean keepAlive);
    boolean load(Map<String,String> mainProperties);
    boolean supportsStreaming();
}
